// Stand-in for the applet host (appletviewer or a browser's plug-in), which Java 17 no longer has.
// It does the host's part and no more: parameters and code base through an AppletStub,
// getImage through an AppletContext, the applet in a resizable window, init() and start().
// Run: java -cp target/classes stubs/AppletFrame.java FOLDER name=value ...
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletFrame {
	public static void main(String[] args) throws Exception {
		URL codeBase = new File(args[0]).toURI().toURL();
		Map<String, String> parameters = new HashMap<String, String>();
		int i = 0;
		
		while(++i < args.length) {
			String[] pair = args[i].split("=", 2);
			parameters.put(pair[0], pair[1]);
		}
		
		// one object is both the stub and the context; members not named here do nothing
		Object host = Proxy.newProxyInstance(AppletFrame.class.getClassLoader(),
				new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, arguments) -> {
			switch(method.getName()) {
				case "getParameter": return parameters.get(arguments[0]);
				// The document base is the code base folder here; a real host gives the page's own
				// URL.
				case "getCodeBase": case "getDocumentBase": return codeBase;
				case "getAppletContext": return proxy;
				case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) arguments[0]);
				case "isActive": return true;
				default: return null;
			}
		});
		
		DynamicScaleImage applet = new DynamicScaleImage();
		applet.setStub((AppletStub) host);
		applet.setSize(Integer.parseInt(parameters.get("width")), Integer.parseInt(parameters.get("height")));
		applet.setPreferredSize(applet.getSize());
		
		JFrame frame = new JFrame(parameters.get("imagename"));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
	}
}
