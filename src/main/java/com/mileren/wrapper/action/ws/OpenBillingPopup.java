/*
 * Requests product details for a billing type. execute2 reads the type parameter, removes earlier
 * results stored under that type, and fills the POST strategy with project, type and package
 * parameters plus an auth header when available. handleResponse then passes the reply to a
 * GetSkuDetailsParsor prefixed with the type, and a missing parameter or any exception gives
 * false.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ParametreNotFoundException;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.parsor.ConfigRecursiveParsor;
import com.mileren.wrapper.parsor.dto.GetSkuDetailsParsor;

public class OpenBillingPopup extends AbstractWSAction {
    public static Object lock=new Object();

    HttpPostStrategy postStrategy;

    private boolean addRequestParams(Context context, String type) throws ParametreNotFoundException {
        // Clearing keeps parameters from a previous call on the same strategy out of this request.
        postStrategy.clear();

        try {
            addAuthHeader(context, postStrategy);
        }catch(Exception ignored){
        }


        int projectId = FeatureFlags.getProjectId();
        postStrategy.addParam("wrapper-id-project", projectId+"");

        postStrategy.addParam("type", type);
        // Uses the packageName parameter when given, otherwise the app's own package name.
        postStrategy.addParam("packageName",getStringOrDefault("packageName",context.getPackageName()));

        return true;
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        String type=null;
        try {
            type = getString("type");

            // Runs before the request, so a failed call cannot leave results from an earlier one
            // behind.
            clearStoredResults(type);

            if (!addRequestParams(context, type))
                return false;
        }catch(ParametreNotFoundException ignored){
            return false;
        }

        try {

            HttpWrapResponse postResponse = postStrategy.execute(getWsUrl(), this);

            ConfigRecursiveParsor parsor = new GetSkuDetailsParsor();
            parsor.setClassNameAndTypePrefix(type);



            if (!handleResponse(postResponse, parsor)) return false;
        } catch (Exception ignored) {
            return false;
        }

        return true;
    }

    protected void clearStoredResults(String type){
        // Keys are built by plain concatenation, so for type "T" the list key is actionPrefix
        // followed by "T_skuDetailsList".
        preferences.removeValue(actionPrefix+type+"responseCode");
        preferences.removeValue(actionPrefix+type+"_skuDetailsList");
        preferences.removeValue(actionPrefix+type+"_productDetailsList");
    }

}
