/* Part of the stub server (see StubServer.java): one request as the handlers see it. */
package stubserver;

import java.util.HashMap;
import java.util.Map;

public class Req {
	public String method;
	/** host of the absolute URL of the proxy request, e.g. "203.0.113.10" or "apis.juhe.cn" */
	public String host;
	/** path, e.g. "/assistant/login.php" */
	public String path;
	/** query parameters (and multipart text fields), UTF-8 decoded */
	public Map<String, String> params = new HashMap<String, String>();
	/** multipart files: field name -> file name, and field name -> bytes */
	public Map<String, String> fileNames = new HashMap<String, String>();
	public Map<String, byte[]> files = new HashMap<String, byte[]>();

	public String p(String name) {
		return params.get(name);
	}
}
