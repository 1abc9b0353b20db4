/*
 * Exposes Ethernet manager operations as remote functions: after an access token check,
 * handleRequest reads the function name from the request and calls the matching EthernetManager
 * method. The result goes back through R.reply, with device info and DHCP data first turned into
 * JSON objects by the two helpers. Unknown functions and unreadable arguments are reported by
 * throwing an exception to the caller.
 */
package com.norrelio.adapi.servlet;

import android.net.DhcpInfo;

import com.norrelio.adapi.proxy.EthernetDevInfo;
import com.norrelio.adapi.proxy.EthernetManager;
import com.norrelio.json.JSONUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EthernetManagerServlet extends AdapiServlet {
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }


    /**
     * Dispatches the requested Ethernet manager function.
     */
    @Override
    public synchronized void
    handleRequest(NorreLioRequest  R)
                    throws JSONException, IOException, Exception{
        // Every function needs a valid token; a request without one gets 403 and an error body and
        // never reaches the manager.
        if (!verifyAccessToken(R.access_token)) {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            R.reply("{'error':'ACCESSVIOLATION'}");
            return;
        }

        // The manager is looked up for every request after the token check.
        EthernetManager em = EthernetManager.getInstance(serverContext);
        String funcName = R.getFunc();

        if (funcName.equals("ethConfigured")) {
            R.reply(em.ethConfigured());
        } else if (funcName.equals("ethSetDefaultConf")) {
            em.ethSetDefaultConf();
            R.reply();
        } else if (funcName.equals("getDeviceNameList")) {
            String[] deviceNames = em.getDeviceNameList();
            JSONArray ar = new JSONArray();

            for (int i = 0; i < deviceNames.length; i++)
                ar.put(deviceNames[i]);

            R.reply(ar);
        } else if (funcName.equals("getEthState")) {
            R.reply(em.getEthState());
        } else if (funcName.equals("getSavedEthConfig")) {
            EthernetDevInfo inf = em.getSavedEthConfig();
            R.reply(createJSONFromEthernetDevInfo(inf));
        } else if (funcName.equals("getTotalInterface")) {
            R.reply(em.getTotalInterface());
        } else if (funcName.equals("isEthConfigured")) {
            R.reply(em.isEthConfigured());
        } else if (funcName.equals("isEthDeviceUp")) {
            R.reply(em.isEthDeviceUp());
        } else if (funcName.equals("getDhcpInfo")) {
            R.reply(createJSONFromDhcpInfo(em.getDhcpInfo()));
        } else if (funcName.equals("setEthEnabled")) {
            // The enabled flag may arrive as a boolean or as an integer, so true and 1 both
            // enable, while false, 0 or a negative number disable; any other form throws.
            Boolean bool_enabled = JSONUtil.getBoolean(R.params, "enabled");

            if (bool_enabled != null) {
                em.setEthEnabled(bool_enabled);
                R.reply();
            } else {
                Integer int_enabled = JSONUtil.getInteger(R.params, "enabled");

                if (int_enabled != null) {
                    em.setEthEnabled(int_enabled > 0);
                    R.reply();
                } else {
                    throw new Exception("" + funcName + " value cannot be recognized.");
                }
            }
        } else if (funcName.equals("UpdateEthDevInfo")) {
            EthernetDevInfo inf = new EthernetDevInfo();
            // A missing "info" object makes getJSONObject throw, so the call fails before any
            // update.
            JSONObject edi = R.params.getJSONObject("info");

            // Each field is optional: a missing or non-string value is ignored, and that setter is
            // not called, so the field keeps its EthernetDevInfo default.
            try { inf.setConnectMode(edi.getString("connectMode")); } catch (Exception e) { }
            try { inf.setDnsAddr(edi.getString("dnsAddr")); } catch (Exception e) { }
            try { inf.setIfName(edi.getString("ifName")); } catch (Exception e) { }
            try { inf.setIpAddress(edi.getString("ipAddress")); } catch (Exception e) { }
            try { inf.setNetMask(edi.getString("netMask")); } catch (Exception e) { }
            try { inf.setRouteAddr(edi.getString("routeAddr")); } catch (Exception e) { }

            em.updateEthDevInfo(inf);
            R.reply();
        } else {
            // Unknown function names are reported by throwing, not by a reply.
            throw new Exception(""+funcName+" not supported.");
        }
    }


    /**
     * A null device info gives an empty JSON object instead of an error.
     */
    private JSONObject createJSONFromEthernetDevInfo(EthernetDevInfo inf) throws JSONException {
        JSONObject j = new JSONObject();

        if (inf != null) {
            j.put("connectMode", inf.getConnectMode());
            j.put("dnsAddr", inf.getDnsAddr());
            j.put("ifName", inf.getIfName());
            j.put("ipAddress", inf.getIpAddress());
            j.put("netMask", inf.getNetMask());
            j.put("routeAddr", inf.getRouteAddr());
        }

        return j;
    }

    /**
     * Copies the DhcpInfo int fields unchanged, so addresses are sent as the integers DhcpInfo
     * holds; null gives an empty object.
     */
    private JSONObject createJSONFromDhcpInfo(DhcpInfo inf) throws JSONException {
        JSONObject j = new JSONObject();

        if (inf != null) {
            j.put("dns1", inf.dns1);
            j.put("dns2", inf.dns2);
            j.put("gateway", inf.gateway);
            j.put("ipAddress", inf.ipAddress);
            j.put("leaseDuration", inf.leaseDuration);
            j.put("netmask", inf.netmask);
            j.put("serverAddress", inf.serverAddress);
        }

        return j;
    }

}
