/*
 * Answers GET requests for the UI language script with a redirect to a file under /wps/lang/.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.util.CommonUtils;

import java.io.IOException;
import java.util.Map;

public class LanguageFileHandler extends BaseHandler {
    public LanguageFileHandler(final Context context, final HandlerRegistry registry) {
        super(context, registry);
    }

    @Override
    public void get(PacketConnection connection, int channelID, int type, Map headers, String path, Map query) throws IOException {
        // The locale file name from CommonUtils is used only if ServerApi.isLanguageAvailable
        // accepts it, and the redirect then goes to /wps/lang/ followed by that name. In any other
        // case the client is sent to /wps/lang/en-us.js.
        String localeJsFileName = CommonUtils.getLocaleJsFileName();
        String filename = "/wps/lang/en-us.js";
        if (ServerApi.isLanguageAvailable(localeJsFileName, getContext())) {
            filename = "/wps/lang/" + localeJsFileName;
        }

        sendRedirect(connection, channelID, type, filename);
    }
}
