/* Part of the stub server (see StubServer.java): one stood-in service. */
package stubserver;

public interface Service {
	/** the answer, or null when this service has no such path */
	Reply handle(Req r) throws Exception;
}
