/*
 * Maps URIs to RequestHandlers in a ConcurrentHashMap, with keys lowercased in the US locale on
 * both register and lookup so matching ignores case. A miss falls back to the cache-file handler
 * for paths under /cachefile/, otherwise to the default handler, which is null until
 * setDefaultHandler runs.
 */
package com.valvolio.connect.packet.proxy3g.handler;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerRegistry
{

    private Map handlers = new ConcurrentHashMap();
    private RequestHandler defaultHandler = null;
    private RequestHandler cacheFileHandler;

    public RequestHandler getHandler(String uri)
    {
		String key = uri.toLowerCase(Locale.US);
        // Keys match whole URIs, not prefixes: registering "/a" does not match "/a/b".
        return handlers.containsKey(key) ?  (RequestHandler) handlers.get(key) :
               (key.startsWith("/cachefile/") ? cacheFileHandler : defaultHandler);
    }

    public void setDefaultHandler(RequestHandler handler){
        defaultHandler = handler;
    }

    public void register(String uriPrefix,RequestHandler handler)
    {
		uriPrefix = uriPrefix.toLowerCase(Locale.US);
        handlers.put(uriPrefix,handler);
    }

    public void setCacheFileHandler(RequestHandler fileHandler)
    {
        this.cacheFileHandler = fileHandler;
    }
}
