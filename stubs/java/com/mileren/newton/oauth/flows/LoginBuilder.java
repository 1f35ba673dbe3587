// Stand-in for the Newton SDK's LoginBuilder: collects the credentials and hands out the login flows.
package com.mileren.newton.oauth.flows;

import com.mileren.newton.Newton;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.interfaces.IBasicResponse;

public class LoginBuilder {
    private final Newton newton;
    private IBasicResponse callback;
    private String msisdn;
    private String pin;
    private String pony;
    private String externalId;
    private String customId;

    public LoginBuilder(Newton newton) {
        this.newton = newton;
    }

    public LoginBuilder setOnFlowCompleteCallback(IBasicResponse callback) {
        this.callback = callback;
        return this;
    }

    public LoginBuilder setCustomData(SimpleObject customData) {
        return this;
    }

    public LoginBuilder setMsisdn(String msisdn) {
        this.msisdn = msisdn;
        return this;
    }

    public LoginBuilder setPin(String pin) {
        this.pin = pin;
        return this;
    }

    public LoginBuilder setPony(String pony) {
        this.pony = pony;
        return this;
    }

    public LoginBuilder setExternalID(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public LoginBuilder setCustomID(String customId) {
        this.customId = customId;
        return this;
    }

    public BaseLoginFlow getMsisdnPinLoginFlow() {
        return new BaseLoginFlow(newton, "MsisdnPin", "N_", msisdn, present(msisdn) && present(pin), callback);
    }

    public BaseLoginFlow getMfpLoginFlow() {
        return new BaseLoginFlow(newton, "Mfp", "N_", pony, present(pony), callback);
    }

    public BaseLoginFlow getExternalLoginFlow() {
        return new BaseLoginFlow(newton, "External", "E_", externalId, present(externalId), callback);
    }

    public BaseLoginFlow getCustomLoginFlow() {
        return new BaseLoginFlow(newton, "Custom", "C_", customId, present(customId), callback);
    }

    private static boolean present(String value) {
        return value != null && value.length() > 0;
    }
}
