package com.valvolio.webserver.servlets.base;

import Acme.Serve.FileServlet;
import Acme.Serve.Serve;
import Acme.Serve.Serve.PathTreeDictionary;

import com.valvolio.GFile.FileUtils;
import com.valvolio.Logger;

import java.util.Properties;

/**
 * 小型Web Server
 *
 */
public class TjwsServ extends Serve {
    private final static long serialVersionUID = -1386100117178517407L;

    public static TjwsServ getTjwsWebServer(final boolean useHttps, final int https_port, final int http_port,
            final String document_root) {
        final TjwsServ server = new TjwsServ();
        PathTreeDictionary pathTable = new PathTreeDictionary();
        pathTable.put("/*", FileUtils.getFile(document_root));
        server.setMappingTable(pathTable);

        // Without HTTPS the first port argument is the only port used
        Properties properties = new Properties();
        if (useHttps) {
            // With HTTPS, https_port goes under "ports" and http_port under "port"; for example
            // true, 8443, 8080 gives ports=8443 and port=8080.
            properties.put("ports", https_port);
            properties.put("port", http_port);
        } else {
            properties.put("port", https_port);
        }
        properties.put("workdirectory", document_root);
        properties.setProperty("nohup", "nohup");
        server.arguments = properties;
        server.addServlet("/wps/*", new FileServlet());

        // When the JVM exits, the server is stopped and its servlets are destroyed.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                server.notifyStop();
                server.destroyAllServlets();
            }
        }));

        if (useHttps) {
            properties.put("ports", https_port);
            properties.put("port", http_port);
        } else {
            properties.put("port", https_port);
        }
        if (useHttps) {
            // System properties hold the same port mapping as strings.
            System.setProperty("port", String.valueOf(http_port));
            System.setProperty("ports", String.valueOf(https_port));
        } else {
            System.setProperty("port", String.valueOf(https_port));
        }
        System.setProperty("workdirectory", document_root);
        return server;
    }

    @Override
    public void addWarDeployer(String path, String realPath) {
        super.addWarDeployer(path, realPath);
    }

    @Override
    public void setMappingTable(PathTreeDictionary mappingtable) {
        super.setMappingTable(mappingtable);
    }

    public void start(boolean bSSL) {
        final boolean useSSL = bSSL;
        Thread acceptor = new Thread() {
            @Override
            public void run() {
                try {
                    // SSL picks the dual-socket acceptor, otherwise the selector acceptor, passed
                    // by class name.
                    String name = useSSL ? "Acme.Serve.DualSocketAcceptor" : "Acme.Serve.SelectorAcceptor";
                    serve(name);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.log("TjwsServ Exception ------------------------");
                }
            }
        };
        // Daemon status lets the JVM exit while serving; failures in serve are only printed and
        // logged, never rethrown.
        acceptor.setDaemon(true);
        acceptor.setName("Web PC Suite Acceptor");
        acceptor.start();
    }
}
