/* Part of the stub server (see StubServer.java): one answer. */
package stubserver;

import java.nio.charset.StandardCharsets;

public class Reply {
	public final int status;
	public final String type;
	public final byte[] body;

	public Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	/** a JSON answer: a JSONObject, JSONArray or ready JSON text */
	public static Reply json(Object json) {
		return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static Reply html(String html) {
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply notFound() {
		return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}
}
