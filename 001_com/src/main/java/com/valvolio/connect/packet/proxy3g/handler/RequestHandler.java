package com.valvolio.connect.packet.proxy3g.handler;

import com.valvolio.connect.packet.PacketConnection;

import java.io.IOException;
import java.util.Map;

/**
 * defines an interface that can handle a request for a given 
 * HTTP method
 */
public interface RequestHandler {

	/**
	 * returns an HTTP HEAD response to the client
	 * @param conn 
	 * the client connection that made the request
	 * @param port 
	 * the id of the local connection
	 * @param proxySocket
	 * the id of the proxied socket
	 * @param headers
	 * the headers that came with the request 
	 * @param uri
	 * the URI of the request
	 * @param params
	 * the HTTP parameters that were passed with the request
	 * @throws IOException
	 */
	public void head(PacketConnection conn, int port, int proxySocket,
                     Map headers, String uri, Map params) throws IOException;
	
	/**
	 * returns an HTTP OPTIONS response to the client with the 
	 * HTTP methods supported by the URI
	 * @param conn 
	 * the client connection that made the request
	 * @param port 
	 * the id of the local connection
	 * @param proxySocket
	 * the id of the proxied socket
	 * @param headers
	 * the headers that came with the request 
	 * @param uri
	 * the URI of the request
	 * @param params
	 * the HTTP parameters that were passed with the request
	 * @throws IOException
	 */
	public void options(PacketConnection conn, int port, int proxySocket,
                        Map headers, String uri, Map params) throws IOException;
	
	/**
	 * returns an HTTP response to the client requesting to delete the 
	 * resource identified by the given URI
	 * @param conn 
	 * the client connection that made the request
	 * @param port 
	 * the id of the local connection
	 * @param proxySocket
	 * the id of the proxied socket
	 * @param headers
	 * the headers that came with the request 
	 * @param uri
	 * the URI of the request
	 * @param params
	 * the HTTP parameters that were passed with the request
	 * @throws IOException
	 */
	public void delete(PacketConnection conn, int port, int proxySocket,
                       Map headers, String uri, Map params) throws IOException;

	public void connect(PacketConnection conn, int port, int proxySocket,
			Map headers, String uri, Map params);

	/**
	 * the default response for GET requests.  recieves the resource identified 
	 * by the URI and sends that data to the client.
	 * @param conn 
	 * the client connection that made the request
	 * @param port 
	 * the id of the local connection
	 * @param proxySocket
	 * the id of the proxied socket
	 * @param headers
	 * the headers that came with the request 
	 * @param uri
	 * the URI of the request
	 * @param params
	 * the HTTP parameters that were passed with the request
	 * @throws IOException
	 */
	public void get(PacketConnection conn, int port, int proxySocket,
                    Map headers, String uri, Map params) throws IOException;

	/**
	 * configures the handler to receive uploaded data and store 
	 * it in a file or somewhere else
	 * @param conn 
	 * the client connection that made the request
	 * @param port 
	 * the id of the local connection
	 * @param proxySocket
	 * the id of the proxied socket
	 * @param headers
	 * the headers that came with the request 
	 * @param uri
	 * the URI of the request
	 * @param params
	 * the HTTP parameters that were passed with the request
	 */
	public void prepareUpload(PacketConnection conn, int port, int proxySocket,
			Map headers, String uri, Map params);
	
	/**
	 * writes a chunk of data that came from the reverse proxy
	 * to a file or stream.
	 * 
	 * @param conn 
	 * the client connection that made the request
	 * @param port 
	 * the id of the local connection
	 * @param proxySocket
	 * the id of the proxied socket
	 * @param data
	 * the new data to write to the file or stream
	 * @param action
	 * the action set by the reverse proxy.  to let this class know
	 * what the action means
	 * @throws IOException
	 */
	public void	writeChunk(PacketConnection conn, int port, int proxySocket,
			byte[] data,int action) throws IOException;

	public void receiveBody(PacketConnection conn, int port, int proxySocket,
			byte[] data, int cloudAction);

	/**
	 * finishes a POST request and sends the response to the client
	 * @param conn 
	 * the client connection that made the request
	 * @param port 
	 * the id of the local connection
	 * @param proxySocket
	 * the id of the proxied socket
	 * @throws IOException
	 */
	public void post(PacketConnection conn, int port, int proxySocket)
			throws IOException;

	void put(PacketConnection conn, int port, int proxySocket) throws IOException;

}
