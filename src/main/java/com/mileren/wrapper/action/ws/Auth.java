/*
 * Authenticates with the first usable strategy named in the "availableAuth_implicit" preference
 * list. AuthStrategyFactory builds the strategy, and its authenticate result is returned after the
 * login event and an auth-check event are sent. The event reports "auth" when a token is now
 * stored and "ano" otherwise. A strategy whose class is not found is skipped; a missing list, an
 * exhausted list or any other exception gives false.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.authStrategy.AuthStrategyFactory;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.preference.PreferenceNotFoundException;

import java.util.LinkedList;

public class Auth extends AbstractWSAction
{

    @Override
    public boolean execute2(Context context) throws Exception
    {
        try {
            LinkedList<String> impl = null;
            try {
                // The stored list must be a LinkedList or the cast fails, which the outer catch
                // turns into false.
                impl = (LinkedList<String>) preferences.getStringList("availableAuth_implicit");
            } catch(PreferenceNotFoundException pne){
                return false;
            }
            // Only the first strategy that can be created runs; a false status from it still ends
            // the loop.
            for(String strategy : impl){
                try {
                    boolean status = AuthStrategyFactory.create(context, strategy, this).authenticate(context);

                    WrapperEvents.getInstance().loginDefault(context, preferences, true, true);

                    String authType =  "ano";
                    if( preferences.containsKey("authenticationToken") ){
                        authType =  "auth";
                    }
                    WrapperEvents.getInstance().sendAuthCheck(context, preferences, authType);

                    return status;
                } catch (ClassNotFoundException e){
                    continue;
                }
            }
        } catch (Exception e){
            return false;
        }

        return false;
    }

}
