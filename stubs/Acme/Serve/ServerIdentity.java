// Stands in for the public Serve.Identification of the TJWS build the app was written against: the
// served TJWS (org.jboss.resteasy:tjws 3.0.19.Final) keeps that class package-private.
package Acme.Serve;

public class ServerIdentity {
	public static final String serverIdHtml = Serve.Identification.serverIdHtml;
}
