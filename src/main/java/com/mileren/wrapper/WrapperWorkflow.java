/*
 * Builds a fixed graph of linked Process objects, a flat list of web-view actions and a set of
 * default string preferences, and hands them to WrapperBase through its overridden hooks. Each
 * build method creates one Process through a getInstance_ factory, attaches conditions and
 * actions, registers it with putProcess under a "getProcess_<Name>$___" key, and only then wires
 * its success and failure successors. A successor is built the first time it is referenced and
 * taken from the cache after that. Registering before wiring is what lets the graph hold cycles,
 * such as GetBinaryUpdate → CheckUpdate → OutFromBinaryUpdate → AnonymousBinaryUpdate →
 * GetBinaryUpdate, without endless recursion. Processes share state through preferences: one
 * process writes a key such as user_status, updating or nb_tries_opt_update_anon, and a later
 * condition reads it.
 */
package com.mileren.wrapper;

import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.Close_;
import com.mileren.wrapper.action.DelSharedPreference_;
import com.mileren.wrapper.action.DeletePreference_;
import com.mileren.wrapper.action.GetSharedPreference_;
import com.mileren.wrapper.action.IncrementPreference_;
import com.mileren.wrapper.action.RestartApk_;
import com.mileren.wrapper.action.RunApk_;
import com.mileren.wrapper.action.SetPreference_;
import com.mileren.wrapper.action.SetSharedPreference_;
import com.mileren.wrapper.action.Sleep_;
import com.mileren.wrapper.action.WebView_;
import com.mileren.wrapper.action.ws.EventCheck_;
import com.mileren.wrapper.action.ws.GetUserStatus_;
import com.mileren.wrapper.action.ws.UpdateWebviews_;
import com.mileren.wrapper.condition.AndEx_;
import com.mileren.wrapper.condition.CheckPreferenceValidity_;
import com.mileren.wrapper.condition.Condition;
import com.mileren.wrapper.condition.Network_;
import com.mileren.wrapper.condition.Operator_;
import com.mileren.wrapper.condition.PreferenceContains_;
import com.mileren.wrapper.condition.PreferenceEqual_;
import com.mileren.wrapper.condition.PreferenceModulo_;
import com.mileren.wrapper.condition.PreferenceNotEmpty_;
import com.mileren.wrapper.condition.PreferenceNotEqual_;
import com.mileren.wrapper.condition.PreferenceNotExists_;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hardcoded workflow: processes, web view actions and default preferences.
 * Each process is registered under its key so that shared sub-processes are built only once.
 */
public class WrapperWorkflow extends WrapperBase {

    /**
     * Leaf process with no condition and no successors: it shows the ForceEnableMobileNetwork page
     * as screen id "203", with forceReload set. In this class it is wired only as the success
     * branch of Is401Unauthorized, so it is reached when the "code" preference equals "401".
     */
    private Process build401UnauthorizedProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("401Unauthorized");
        p.setEnabled(true);
        {
                Action a = WebView_.getInstance_(this);
                a.setName("ForceEnableMobileNetwork_OP");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/ForceEnableMobileNetwork.html");
                a.putValue("id", "203");
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        // Registering under the same key that callers test with containsProcess makes every later
        // reference reuse this instance. The caller's own putProcess then stores the returned
        // object under that key a second time, which leaves the registry unchanged.
        putProcess("getProcess_401Unauthorized$___", p);
        return p;
    }

    /**
     * Leaf process for the "code" value "512". It shows the NetAuthException page as screen "204"
     * and names the user-msg preference in its variables list, the same list shape GenericError
     * uses for its two message keys. It has no successors, so the error chain stops here for that
     * code.
     */
    private Process build512NetAuthExceptionProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("512NetAuthException");
        p.setEnabled(true);
        {
                Action a = WebView_.getInstance_(this);
                a.setName("NetAuthException_OP");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/NetAuthException.html");
                a.putValue("id", "204");
                a.putValue("variables", new ArrayList<String>(Arrays.asList("user-msg")));
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        putProcess("getProcess_512NetAuthException$___", p);
        return p;
    }

    /**
     * Gate that lets an anonymous user pass into the binary-update check once per launch.
     * MainProcess sets nb_tries_opt_update_anon to "0" at every start. The first pass here matches
     * "0" and its action writes "1". If OutFromBinaryUpdate later sends control back here during
     * the same launch, the value is "1", the PreferenceEqual check fails, and control goes to the
     * error chain instead of looping through GetBinaryUpdate again.
     */
    private Process buildAnonymousBinaryUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("AnonymousBinaryUpdate");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("AnonOptionalUpdateNotDoneYet");

                osample_condition.setParameter("pref1", "nb_tries_opt_update_anon");
                osample_condition.setParameter("value2", "0");
                p.setCondition(osample_condition);
        }
        {
                Action a = SetPreference_.getInstance_(this);
                a.setName("SetNbTryForOptinalUpdateAnon");
                a.cancel();
                a.putValue("pref", "nb_tries_opt_update_anon");
                a.putValue("value", "1");
                p.addAction(a);
        }
        // The process must be in the registry before the successor calls below run.
        // GetBinaryUpdate's failure path builds CheckUpdate, which builds OutFromBinaryUpdate,
        // which asks for this process again. Without this line containsProcess would be false
        // there, and the builds would recurse until the stack overflows.
        putProcess("getProcess_AnonymousBinaryUpdate$___", p);
        // On the first anonymous pass, control re-enters the update path through GetBinaryUpdate.
        // This key is usually already cached, because IsUserSubscribed or CheckUpdate's chain
        // builds it earlier.
        p.setSuccessProcess(containsProcess("getProcess_GetBinaryUpdate$___")
            ? getCachedProcess("getProcess_GetBinaryUpdate$___")
            : putProcess("getProcess_GetBinaryUpdate$___", buildGetBinaryUpdateProcess()));
        // When the try counter already holds "1", control goes to Is401Unauthorized →
        // Is512NetAuthException → GenericError, which picks an error screen from the "code"
        // preference.
        p.setFailureProcess(containsProcess("getProcess_Is401Unauthorized$___")
            ? getCachedProcess("getProcess_Is401Unauthorized$___")
            : putProcess("getProcess_Is401Unauthorized$___", buildIs401UnauthorizedProcess()));
        return p;
    }

    /**
     * Fast path for a user whose subscription was confirmed recently. Three conditions are set:
     * the msisdn preference is not empty, that preference was updated within the "2d" window, and
     * wrapper-is-authorized is not "0". The regular action marks user_status as "authenticated",
     * overriding the "anonymous" that MainProcess wrote at start. Success goes to
     * MsisdnVsGameLaunch and failure to GetUserStatus, which asks the web service again.
     */
    private Process buildAuthenticationCheckProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("AuthenticationCheck");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceNotEmpty_.getInstance_(this);
                osample_condition.setName("HasMsisdn");

                // The same msisdn key appears in the shared-preference lists of Start,
                // ShareSubscriptionInfo and DeleteUserPreference, so its value can come from
                // another app's shared store read at Start.
                osample_condition.setParameter("pref", "buongiorno_wrap_proto_msisdn");
                p.setCondition(osample_condition);
        }
        {
        Condition osample_condition = CheckPreferenceValidity_.getInstance_(this);
                osample_condition.setName("MsisdnNotExpired");

                osample_condition.setParameter("preferenceName", "buongiorno_wrap_proto_msisdn");
                // CheckPreferenceValidity uses the wasUpdatedLessThan parameter here.
                // ForceUpdateWebView and OptionalUpdate use the opposite wasUpdatedMoreThan
                // parameter.
                osample_condition.setParameter("wasUpdatedLessThan", "2d");
                p.setCondition(osample_condition);
        }
        {
        Condition osample_condition = PreferenceNotEqual_.getInstance_(this);
                osample_condition.setName("IsUserSubscribed");

                // PreferenceNotEqual against "0": a stored "1" or "2" passes and a stored "0"
                // fails. This same test on wrapper-is-authorized recurs in every process that
                // splits subscribed from anonymous users.
                osample_condition.setParameter("pref1", "wrapper-is-authorized");
                osample_condition.setParameter("value2", "0");
                p.setCondition(osample_condition);
        }
        {
                Action a = SetPreference_.getInstance_(this);
                a.setName("Authenticated");
                a.cancel();
                a.putValue("pref", "user_status");
                a.putValue("value", "authenticated");
                p.addAction(a);
        }
        putProcess("getProcess_AuthenticationCheck$___", p);
        // Even a confirmed subscriber can still be sent to the web service, because
        // MsisdnVsGameLaunch routes to GetUserStatus on its launch-count check.
        p.setSuccessProcess(containsProcess("getProcess_MsisdnVsGameLaunch$___")
            ? getCachedProcess("getProcess_MsisdnVsGameLaunch$___")
            : putProcess("getProcess_MsisdnVsGameLaunch$___", buildMsisdnVsGameLaunchProcess()));
        // A missing or stale msisdn, or a stored "0", ends here, and GetUserStatus first checks
        // the network before calling the service.
        p.setFailureProcess(containsProcess("getProcess_GetUserStatus$___")
            ? getCachedProcess("getProcess_GetUserStatus$___")
            : putProcess("getProcess_GetUserStatus$___", buildGetUserStatusProcess()));
        return p;
    }

    /**
     * Chooses between the optional and the required update flow. initPreferences seeds
     * wrapper-maj-optional with "1", so unless another writer changes it the PreferenceEqual check
     * holds and OptionalUpdate is taken. CleanBinaryPrefAfterUpdate deletes this key after a
     * finished update.
     */
    private Process buildBinaryUpdatePriorityProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("BinaryUpdatePriority");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("IsOptionalUpdate");

                osample_condition.setParameter("pref1", "wrapper-maj-optional");
                osample_condition.setParameter("value2", "1");
                p.setCondition(osample_condition);
        }
        // Registered before wiring so that OptionalUpdate, whose failure path leads back through
        // OutFromBinaryUpdate, finds the keys it needs already cached.
        putProcess("getProcess_BinaryUpdatePriority$___", p);
        p.setSuccessProcess(containsProcess("getProcess_OptionalUpdate$___")
            ? getCachedProcess("getProcess_OptionalUpdate$___")
            : putProcess("getProcess_OptionalUpdate$___", buildOptionalUpdateProcess()));
        p.setFailureProcess(containsProcess("getProcess_RequiredUpdate$___")
            ? getCachedProcess("getProcess_RequiredUpdate$___")
            : putProcess("getProcess_RequiredUpdate$___", buildRequiredUpdateProcess()));
        return p;
    }

    /**
     * Entry point of the update decision, reached from GetBinaryUpdate's failure branch. An update
     * is pursued only when wrapper-maj equals "1" and the network condition passes. With the
     * default wrapper-maj of "0" from initPreferences, control goes straight to
     * OutFromBinaryUpdate.
     */
    private Process buildCheckUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("CheckUpdate");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("HasUpdate");

                osample_condition.setParameter("pref1", "wrapper-maj");
                osample_condition.setParameter("value2", "1");
                p.setCondition(osample_condition);
        }
        {
        Condition osample_condition = Network_.getInstance_(this);
                osample_condition.setName("NetworkConnected");

                // Six accepted connection labels, passed as a mutable ArrayList under the
                // wrapper-network key. The identical list appears in all five Network_ conditions
                // of this class, so a new label must be added to each of them.
                osample_condition.setParameter("wrapper-network", new ArrayList<String>(Arrays.asList("2G", "3G", "4G", "5G", "WIFI", "VPN")));
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_CheckUpdate$___", p);
        p.setSuccessProcess(containsProcess("getProcess_BinaryUpdatePriority$___")
            ? getCachedProcess("getProcess_BinaryUpdatePriority$___")
            : putProcess("getProcess_BinaryUpdatePriority$___", buildBinaryUpdatePriorityProcess()));
        // OutFromBinaryUpdate also takes OptionalUpdate's failure branch, so both "no update" and
        // "optional update shown recently" reach the launch-or-anonymous split.
        p.setFailureProcess(containsProcess("getProcess_OutFromBinaryUpdate$___")
            ? getCachedProcess("getProcess_OutFromBinaryUpdate$___")
            : putProcess("getProcess_OutFromBinaryUpdate$___", buildOutFromBinaryUpdateProcess()));
        return p;
    }

    /**
     * Interprets what the user-status call left in preferences. The single AndEx_ condition
     * combines three checks: the stored GetUserStatusHttpResultCode equals "200", no user-msg is
     * stored, and the msisdn preference is not empty. The regular action writes user_status
     * "authenticated", and the else action writes "anonymous", so user_status is set on both
     * outcomes. Success builds ShareSubscriptionInfo and then IsGamePurchased, and failure goes to
     * AnonymousBinaryUpdate.
     */
    private Process buildCheckUserStatusResponseProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("CheckUserStatusResponse");
        p.setEnabled(true);
        {
        // The sub-conditions are added to one AndEx_ object, and only that object is passed to
        // setCondition. AuthenticationCheck and CheckUpdate instead pass each condition to
        // setCondition separately.
        AndEx_ ac_condition = AndEx_.getInstance_(this);
                ac_condition.setName("UserStatusOK");
                {
                Condition acp = PreferenceEqual_.getInstance_(this);
                acp.setName("GetUserStatusResponseCodeOK");
            
                // The "200" is a string literal, like every value handed to setParameter here, so
                // the comparison is against the preference's stored text.
                acp.setParameter("pref1", "GetUserStatusHttpResultCode");
                acp.setParameter("value2", "200");
                ac_condition.addCondition(acp);
            }
                {
                // user-msg is one of the keys DeleteUserPreference removes, and the
                // NetAuthException and GenericError pages list it in their variables.
                Condition acp = PreferenceNotExists_.getInstance_(this);
                acp.setName("UserMsgIsEmpty");
            
                acp.setParameter("pref", "user-msg");
                ac_condition.addCondition(acp);
            }
                {
                Condition acp = PreferenceNotEmpty_.getInstance_(this);
                acp.setName("HasMsisdn");
            
                acp.setParameter("pref", "buongiorno_wrap_proto_msisdn");
                ac_condition.addCondition(acp);
            }
                p.setCondition(ac_condition);
        }
        {
                Action a = SetPreference_.getInstance_(this);
                a.setName("Authenticated");
                a.cancel();
                a.putValue("pref", "user_status");
                a.putValue("value", "authenticated");
                p.addAction(a);
        }
        {
                // addElseAction holds the branch for a failed condition, which is how this process
                // records "anonymous" without a separate process.
                Action a = SetPreference_.getInstance_(this);
                a.setName("Anonymous");
                a.cancel();
                a.putValue("pref", "user_status");
                a.putValue("value", "anonymous");
                p.addElseAction(a);
        }
        putProcess("getProcess_CheckUserStatusResponse$___", p);
        // Two successors are passed to setSuccessProcess in turn. The call order also fixes build
        // order, so ShareSubscriptionInfo and its DeleteUserPreference failure branch are created
        // before IsGamePurchased.
        p.setSuccessProcess(containsProcess("getProcess_ShareSubscriptionInfo$___")
            ? getCachedProcess("getProcess_ShareSubscriptionInfo$___")
            : putProcess("getProcess_ShareSubscriptionInfo$___", buildShareSubscriptionInfoProcess()));
        p.setSuccessProcess(containsProcess("getProcess_IsGamePurchased$___")
            ? getCachedProcess("getProcess_IsGamePurchased$___")
            : putProcess("getProcess_IsGamePurchased$___", buildIsGamePurchasedProcess()));
        // A failed status check takes the anonymous update path, which shares its try counter with
        // OutFromBinaryUpdate's failure branch.
        p.setFailureProcess(containsProcess("getProcess_AnonymousBinaryUpdate$___")
            ? getCachedProcess("getProcess_AnonymousBinaryUpdate$___")
            : putProcess("getProcess_AnonymousBinaryUpdate$___", buildAnonymousBinaryUpdateProcess()));
        return p;
    }

    /**
     * Clean-up after a completed binary update, reached through UpdateSuccess. Its three actions
     * reset the update flag, drop the downloaded-update preferences and reset the optional-update
     * tag, in that order. No condition or successors are set.
     */
    private Process buildCleanBinaryPrefAfterUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("CleanBinaryPrefAfterUpdate");
        p.setEnabled(true);
        {
                // With updating at "0", the IsUpdating checks in GetBinaryUpdate and
                // ForceUpdateWebViewOnUpdating no longer match on later passes.
                Action a = SetPreference_.getInstance_(this);
                a.setName("UnsetUpdating");
                a.cancel();
                a.putValue("pref", "updating");
                a.putValue("value", "0");
                p.addAction(a);
        }
        {
                // DeletePreference takes its key list through setData, while DelSharedPreference
                // in DeleteUserPreference receives its list under the "pref" value. The list
                // includes wrapper-maj and wrapper-maj-optional, the two keys CheckUpdate and
                // BinaryUpdatePriority compare against "1".
                Action a = DeletePreference_.getInstance_(this);
                a.setName("CleanBinaryUpdatePref");
                a.cancel();
                a.setData(new ArrayList<String>(Arrays.asList("wrapper-maj", "wrapper-maj-optional", "target-wrapper-id-uniq", "wrapper-download-url")));
                p.addAction(a);
        }
        {
                // optional_update_tag is the key whose age OptionalUpdate tests against "1d", so
                // writing it here ties the next optional-update prompt to this reset.
                Action a = SetPreference_.getInstance_(this);
                a.setName("ResetOptionalUpdateTagTmestamp");
                a.cancel();
                a.putValue("pref", "optional_update_tag");
                a.putValue("value", "0");
                p.addAction(a);
        }
        putProcess("getProcess_CleanBinaryPrefAfterUpdate$___", p);
        return p;
    }

    /**
     * Wipes the locally stored user state and the subset shared with other apps before a fresh
     * status query. It is built first among GetUserStatus's success branches and is also
     * ShareSubscriptionInfo's failure branch, so a user found unsubscribed there loses the shared
     * keys too.
     */
    private Process buildDeleteUserPreferenceProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("DeleteUserPreference");
        p.setEnabled(true);
        {
                Action a = DeletePreference_.getInstance_(this);
                a.setName("DeleteUserPreference");
                a.cancel();
                // Local keys to delete: authorization, eligibility, subscribed pid, message and
                // status fields, and the msisdn. The later AuthenticationCheck and
                // CheckUserStatusResponse conditions read several of these.
                a.setData(new ArrayList<String>(Arrays.asList("wrapper-is-authorized", "wrapper-is-game-play-eligible", "wrapper-os-version-min", "wrapper-subscribed-pid", "wrapper-is-orange-game-visitor", "wrapper-os-version-min", "user-msg", "status", "code", "buongiorno_wrap_proto_msisdn")));
                p.addAction(a);
        }
        {
                Action a = DelSharedPreference_.getInstance_(this);
                a.setName("DeleteSharedUserPreference");
                a.cancel();
                // The shared-store list is the same four keys that Start reads and
                // ShareSubscriptionInfo writes. A key added to one of those three lists is only
                // read back, shared or removed if it is added to the others as well.
                a.putValue("pref", new ArrayList<String>(Arrays.asList("wrapper-is-authorized", "wrapper-subscribed-pid", "buongiorno_wrap_proto_msisdn", "useNewLF")));
                p.addAction(a);
        }
        putProcess("getProcess_DeleteUserPreference$___", p);
        return p;
    }

    /**
     * Splits the optional-update screen by subscription. A wrapper-is-authorized other than "0"
     * goes to DisplayOptionalUpdateSubscribed. Otherwise the else action shows the anonymous page
     * as "optional_update_anon". Nothing is set as a failure successor, so the anonymous path ends
     * at that page.
     */
    private Process buildDisplayOptionalUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("DisplayOptionalUpdate");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceNotEqual_.getInstance_(this);
                osample_condition.setName("IsUserSubscribed");

                osample_condition.setParameter("pref1", "wrapper-is-authorized");
                osample_condition.setParameter("value2", "0");
                p.setCondition(osample_condition);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("DisplayOptionalUpdateAnonymous");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/OptionalAnonymous.html");
                a.putValue("id", "optional_update_anon");
                a.putValue("forceReload", true);
                p.addElseAction(a);
        }
        putProcess("getProcess_DisplayOptionalUpdate$___", p);
        p.setSuccessProcess(containsProcess("getProcess_DisplayOptionalUpdateSubscribed$___")
            ? getCachedProcess("getProcess_DisplayOptionalUpdateSubscribed$___")
            : putProcess("getProcess_DisplayOptionalUpdateSubscribed$___", buildDisplayOptionalUpdateSubscribedProcess()));
        return p;
    }

    /**
     * Chooses between two ids for the same OptionalSubscribed page: "optional_update_new_subs"
     * when new_subscription equals "1", and "optional_update_subs" otherwise. MainProcess resets
     * new_subscription to "0" at every start, so only a writer that runs later in the same launch
     * can select the new-subscriber id.
     */
    private Process buildDisplayOptionalUpdateSubscribedProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("DisplayOptionalUpdateSubscribed");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("IsNewSubscription");

                osample_condition.setParameter("pref1", "new_subscription");
                osample_condition.setParameter("value2", "1");
                p.setCondition(osample_condition);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("DisplayOptionalUpdateNewSubscribed");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/OptionalSubscribed.html");
                a.putValue("id", "optional_update_new_subs");
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("DisplayOptionalUpdateSubscribed");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/OptionalSubscribed.html");
                a.putValue("id", "optional_update_subs");
                a.putValue("forceReload", true);
                p.addElseAction(a);
        }
        putProcess("getProcess_DisplayOptionalUpdateSubscribed$___", p);
        return p;
    }

    /**
     * Counterpart of DisplayOptionalUpdateSubscribed for the required update. The
     * RequiredSubscribed page is shown as "required_update_new_subs" when new_subscription equals
     * "1", else as "required_update_subs". It is reached from RequiredUpdate's success branch.
     */
    private Process buildDisplayRequiredUpdateSubscribedProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("DisplayRequiredUpdateSubscribed");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("IsNewSubscription");

                osample_condition.setParameter("pref1", "new_subscription");
                osample_condition.setParameter("value2", "1");
                p.setCondition(osample_condition);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("DisplayRequiredUpdateNewSubscribed");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/RequiredSubscribed.html");
                a.putValue("id", "required_update_new_subs");
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("DisplayRequiredUpdateSubscribed");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/RequiredSubscribed.html");
                a.putValue("id", "required_update_subs");
                a.putValue("forceReload", true);
                p.addElseAction(a);
        }
        putProcess("getProcess_DisplayRequiredUpdateSubscribed$___", p);
        return p;
    }

    /**
     * Shows the post-update page after CleanBinaryPrefAfterUpdate has been wired under
     * UpdateSuccess. Subscribed users go on to DisplayUpdateSuccessSubscribed, and anonymous users
     * get the UpdateSuccessAnonymous page with id "update_success_anon" as the else action.
     */
    private Process buildDisplayUpdateSuccessProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("DisplayUpdateSuccess");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceNotEqual_.getInstance_(this);
                osample_condition.setName("IsUserSubscribed");

                osample_condition.setParameter("pref1", "wrapper-is-authorized");
                osample_condition.setParameter("value2", "0");
                p.setCondition(osample_condition);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("UpdateSuccessAnonymous");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UpdateSuccessAnonymous.html");
                a.putValue("id", "update_success_anon");
                a.putValue("forceReload", true);
                p.addElseAction(a);
        }
        putProcess("getProcess_DisplayUpdateSuccess$___", p);
        p.setSuccessProcess(containsProcess("getProcess_DisplayUpdateSuccessSubscribed$___")
            ? getCachedProcess("getProcess_DisplayUpdateSuccessSubscribed$___")
            : putProcess("getProcess_DisplayUpdateSuccessSubscribed$___", buildDisplayUpdateSuccessSubscribedProcess()));
        return p;
    }

    /**
     * Picks the id for the UpdateSuccessSubscribed page from new_subscription:
     * "update_success_new_subs" for "1", "update_success_subs" for anything else. The page and the
     * forceReload flag are the same in both branches.
     */
    private Process buildDisplayUpdateSuccessSubscribedProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("DisplayUpdateSuccessSubscribed");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("IsNewSubscription");

                osample_condition.setParameter("pref1", "new_subscription");
                osample_condition.setParameter("value2", "1");
                p.setCondition(osample_condition);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("UpdateSuccessNewSubscribed");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UpdateSuccessSubscribed.html");
                a.putValue("id", "update_success_new_subs");
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("UpdateSuccessSubscribed");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UpdateSuccessSubscribed.html");
                a.putValue("id", "update_success_subs");
                a.putValue("forceReload", true);
                p.addElseAction(a);
        }
        putProcess("getProcess_DisplayUpdateSuccessSubscribed$___", p);
        return p;
    }

    /**
     * Asks the event endpoint of the configuration service for pending events when any listed
     * network type is connected. It has no successors. MainProcess hands it to setSuccessProcess
     * fourth of five, after the web-view update processes and before Start.
     */
    private Process buildEventCheckProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("EventCheck");
        p.setEnabled(true);
        {
        Condition osample_condition = Network_.getInstance_(this);
                osample_condition.setName("NetworkConnected");

                osample_condition.setParameter("wrapper-network", new ArrayList<String>(Arrays.asList("2G", "3G", "4G", "5G", "WIFI", "VPN")));
                p.setCondition(osample_condition);
        }
        {
                Action a = EventCheck_.getInstance_(this);
                a.setName("GetEvent");
                a.cancel();
                // Like every web-service URL in this class, the query string carries the wrapper
                // version and the same workflowSignature value that initPreferences stores as the
                // version preference, so these literals must change together.
                a.putValue("WSURL", "https://process-config.example/event/get?productID=1&wrapperVersion=6.5.6&templateID=1&workflowSignature=f4310109627f2090d3b94e56a72c70c1&CPID=174907");
                p.addAction(a);
        }
        putProcess("getProcess_EventCheck$___", p);
        return p;
    }

    /**
     * Leaf shown as screen "215" when GetUserStatus finds none of the accepted network types.
     * Unlike the 203 screen, it is reached from the network check rather than from the "code"
     * preference.
     */
    private Process buildForceEnableNetworkProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("ForceEnableNetwork");
        p.setEnabled(true);
        {
                Action a = WebView_.getInstance_(this);
                a.setName("ForceEnableNetwork_OP");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/ForceEnableNetwork.html");
                a.putValue("id", "215");
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        putProcess("getProcess_ForceEnableNetwork$___", p);
        return p;
    }

    /**
     * Forces a full web-view refresh when the md5 preference was last updated more than "7d" ago.
     * The success branch, RestartOnJsonUpdate, restarts the app only if the refresh stored a "200"
     * result code. The failure branch runs the ordinary background refresh in GetCacheWebView.
     */
    private Process buildForceUpdateWebViewProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("ForceUpdateWebView");
        p.setEnabled(true);
        {
        Condition osample_condition = CheckPreferenceValidity_.getInstance_(this);
                osample_condition.setName("Md5UpdatedMoreThanXTime");

                // initPreferences seeds md5 with a fixed value, so the age this condition measures
                // starts from that seeding or from a later rewrite of the key.
                osample_condition.setParameter("preferenceName", "md5");
                osample_condition.setParameter("wasUpdatedMoreThan", "7d");
                p.setCondition(osample_condition);
        }
        {
                Action a = UpdateWebviews_.getInstance_(this);
                a.setName("ForceGetCacheWebView");
                a.cancel();
                // This uses the forced variant of the configuration URL, unlike GetCacheWebView,
                // which uses the plain URL also stored as updateConfUrl.
                a.putValue("WSURL", "https://process-config.example/get/force?productID=1&wrapperVersion=6.5.6&templateID=1&workflowSignature=f4310109627f2090d3b94e56a72c70c1&CPID=174907");
                p.addAction(a);
        }
        putProcess("getProcess_ForceUpdateWebView$___", p);
        p.setSuccessProcess(containsProcess("getProcess_RestartOnJsonUpdate$___")
            ? getCachedProcess("getProcess_RestartOnJsonUpdate$___")
            : putProcess("getProcess_RestartOnJsonUpdate$___", buildRestartOnJsonUpdateProcess()));
        // Registering GetCacheWebView here means GetCacheWebView is already cached for any later
        // reference.
        p.setFailureProcess(containsProcess("getProcess_GetCacheWebView$___")
            ? getCachedProcess("getProcess_GetCacheWebView$___")
            : putProcess("getProcess_GetCacheWebView$___", buildGetCacheWebViewProcess()));
        return p;
    }

    /**
     * Variant of the forced refresh that runs while a binary update is in progress: updating must
     * equal "1" and a network must be present. It has no successors and uses the same forced URL
     * as ForceUpdateWebView. MainProcess passes it to setSuccessProcess right after StartWrapper.
     */
    private Process buildForceUpdateWebViewOnUpdatingProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("ForceUpdateWebViewOnUpdating");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("IsUpdating");

                osample_condition.setParameter("pref1", "updating");
                osample_condition.setParameter("value2", "1");
                p.setCondition(osample_condition);
        }
        {
        Condition osample_condition = Network_.getInstance_(this);
                osample_condition.setName("NetworkConnected");

                osample_condition.setParameter("wrapper-network", new ArrayList<String>(Arrays.asList("2G", "3G", "4G", "5G", "WIFI", "VPN")));
                p.setCondition(osample_condition);
        }
        {
                Action a = UpdateWebviews_.getInstance_(this);
                a.setName("ForceGetCacheWebView");
                a.cancel();
                a.putValue("WSURL", "https://process-config.example/get/force?productID=1&wrapperVersion=6.5.6&templateID=1&workflowSignature=f4310109627f2090d3b94e56a72c70c1&CPID=174907");
                p.addAction(a);
        }
        putProcess("getProcess_ForceUpdateWebViewOnUpdating$___", p);
        return p;
    }

    /**
     * Last step of the error chain, taken when "code" is neither "401" nor "512". For example, a
     * stored code of "503" fails both Is401 and Is512 and lands here. The page is
     * ServiceUnavailable with id "500", and its variables list names user-msg and user-msg-title.
     */
    private Process buildGenericErrorProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("GenericError");
        p.setEnabled(true);
        {
                Action a = WebView_.getInstance_(this);
                a.setName("ServiceUnavailable_OP");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/ServiceUnavailable.html");
                a.putValue("id", "500");
                a.putValue("forceReload", true);
                a.putValue("variables", new ArrayList<String>(Arrays.asList("user-msg", "user-msg-title")));
                p.addAction(a);
        }
        putProcess("getProcess_GenericError$___", p);
        return p;
    }

    /**
     * Detects a finished binary update. Two conditions are set: updating equals "1", and
     * wrapper-version differs from old-wrapper-version. If both hold, UpdateSuccess runs the
     * clean-up and the success page. Otherwise control goes to CheckUpdate to decide whether an
     * update is needed at all.
     */
    private Process buildGetBinaryUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("GetBinaryUpdate");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("IsUpdating");

                osample_condition.setParameter("pref1", "updating");
                osample_condition.setParameter("value2", "1");
                p.setCondition(osample_condition);
        }
        {
        Condition osample_condition = PreferenceNotEqual_.getInstance_(this);
                osample_condition.setName("Updated");

                // This PreferenceNotEqual uses pref2 rather than value2, so it compares two stored
                // preferences with each other instead of a preference with a literal.
                osample_condition.setParameter("pref1", "wrapper-version");
                osample_condition.setParameter("pref2", "old-wrapper-version");
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_GetBinaryUpdate$___", p);
        p.setSuccessProcess(containsProcess("getProcess_UpdateSuccess$___")
            ? getCachedProcess("getProcess_UpdateSuccess$___")
            : putProcess("getProcess_UpdateSuccess$___", buildUpdateSuccessProcess()));
        p.setFailureProcess(containsProcess("getProcess_CheckUpdate$___")
            ? getCachedProcess("getProcess_CheckUpdate$___")
            : putProcess("getProcess_CheckUpdate$___", buildCheckUpdateProcess()));
        return p;
    }

    /**
     * Ordinary web-view refresh, gated only by the network check. It passes isBackgroundProcess
     * true to UpdateWebviews_, which the forced refreshes do not. Its URL is the same string
     * initPreferences stores as updateConfUrl, so a change to one literal leaves the other
     * unchanged.
     */
    private Process buildGetCacheWebViewProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("GetCacheWebView");
        p.setEnabled(true);
        {
        Condition osample_condition = Network_.getInstance_(this);
                osample_condition.setName("NetworkConnected");

                osample_condition.setParameter("wrapper-network", new ArrayList<String>(Arrays.asList("2G", "3G", "4G", "5G", "WIFI", "VPN")));
                p.setCondition(osample_condition);
        }
        {
                Action a = UpdateWebviews_.getInstance_(this);
                a.setName("GetCacheWebView");
                a.cancel();
                a.putValue("isBackgroundProcess", true);
                a.putValue("WSURL", "https://process-config.example/get?productID=1&wrapperVersion=6.5.6&templateID=1&workflowSignature=f4310109627f2090d3b94e56a72c70c1&CPID=174907");
                p.addAction(a);
        }
        putProcess("getProcess_GetCacheWebView$___", p);
        return p;
    }

    /**
     * Network gate in front of the user-status query. It holds no actions itself. Three successors
     * are passed in turn: DeleteUserPreference clears old user state, GetUserSubscriptions calls
     * the service, and CheckUserStatusResponse reads the result. Without a connection,
     * ForceEnableNetwork shows screen "215".
     */
    private Process buildGetUserStatusProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("GetUserStatus");
        p.setEnabled(true);
        {
        Condition osample_condition = Network_.getInstance_(this);
                osample_condition.setName("NetworkConnected");

                osample_condition.setParameter("wrapper-network", new ArrayList<String>(Arrays.asList("2G", "3G", "4G", "5G", "WIFI", "VPN")));
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_GetUserStatus$___", p);
        // The order of these three calls is also the order in which the processes are first built
        // and registered.
        p.setSuccessProcess(containsProcess("getProcess_DeleteUserPreference$___")
            ? getCachedProcess("getProcess_DeleteUserPreference$___")
            : putProcess("getProcess_DeleteUserPreference$___", buildDeleteUserPreferenceProcess()));
        p.setSuccessProcess(containsProcess("getProcess_GetUserSubscriptions$___")
            ? getCachedProcess("getProcess_GetUserSubscriptions$___")
            : putProcess("getProcess_GetUserSubscriptions$___", buildGetUserSubscriptionsProcess()));
        p.setSuccessProcess(containsProcess("getProcess_CheckUserStatusResponse$___")
            ? getCachedProcess("getProcess_CheckUserStatusResponse$___")
            : putProcess("getProcess_CheckUserStatusResponse$___", buildCheckUserStatusResponseProcess()));
        p.setFailureProcess(containsProcess("getProcess_ForceEnableNetwork$___")
            ? getCachedProcess("getProcess_ForceEnableNetwork$___")
            : putProcess("getProcess_ForceEnableNetwork$___", buildForceEnableNetworkProcess()));
        return p;
    }

    /**
     * Single-action process that calls the user-status web service through the GetUserStatus_
     * action. It has no condition and no successors. The WSURL is the same string as the
     * userStatusUrl preference, and both literals need to change together.
     */
    private Process buildGetUserSubscriptionsProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("GetUserSubscriptions");
        p.setEnabled(true);
        {
                Action a = GetUserStatus_.getInstance_(this);
                a.setName("GetUserStatus");
                a.cancel();
                a.putValue("WSURL", "https://operator-portal.example/s/wrapper/api/get/user/status?productID=1&wrapperVersion=6.5.6&templateID=1&workflowSignature=f4310109627f2090d3b94e56a72c70c1&CPID=174907");
                p.addAction(a);
        }
        putProcess("getProcess_GetUserSubscriptions$___", p);
        return p;
    }

    /**
     * First link of the error chain, reached from AnonymousBinaryUpdate's failure branch. It
     * compares the "code" preference with "401". A match shows screen "203". Anything else falls
     * through to Is512NetAuthException, which either shows screen "204" or hands over to
     * GenericError.
     */
    private Process buildIs401UnauthorizedProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("Is401Unauthorized");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("Is401");

                osample_condition.setParameter("pref1", "code");
                osample_condition.setParameter("value2", "401");
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_Is401Unauthorized$___", p);
        p.setSuccessProcess(containsProcess("getProcess_401Unauthorized$___")
            ? getCachedProcess("getProcess_401Unauthorized$___")
            : putProcess("getProcess_401Unauthorized$___", build401UnauthorizedProcess()));
        p.setFailureProcess(containsProcess("getProcess_Is512NetAuthException$___")
            ? getCachedProcess("getProcess_Is512NetAuthException$___")
            : putProcess("getProcess_Is512NetAuthException$___", buildIs512NetAuthExceptionProcess()));
        return p;
    }

    /**
     * Second link of the error chain. A "code" of "512" shows NetAuthException, and any other
     * value reaches GenericError. Together with Is401Unauthorized this gives three outcomes from
     * one preference: "401" → 203, "512" → 204, otherwise → 500.
     */
    private Process buildIs512NetAuthExceptionProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("Is512NetAuthException");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("Is512");

                osample_condition.setParameter("pref1", "code");
                osample_condition.setParameter("value2", "512");
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_Is512NetAuthException$___", p);
        p.setSuccessProcess(containsProcess("getProcess_512NetAuthException$___")
            ? getCachedProcess("getProcess_512NetAuthException$___")
            : putProcess("getProcess_512NetAuthException$___", build512NetAuthExceptionProcess()));
        p.setFailureProcess(containsProcess("getProcess_GenericError$___")
            ? getCachedProcess("getProcess_GenericError$___")
            : putProcess("getProcess_GenericError$___", buildGenericErrorProcess()));
        return p;
    }

    /**
     * Routes by the exact value of wrapper-is-authorized. For "1" the PreferenceEqual check holds
     * and control goes to SubscriptionProposal. For "2" it fails here, passes IsUserSubscribed's
     * not-"0" test and continues to GetBinaryUpdate. For "0" both checks fail and PrePaywall is
     * shown.
     */
    private Process buildIsGamePurchasedProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("IsGamePurchased");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("IsGamePurchased");

                osample_condition.setParameter("pref1", "wrapper-is-authorized");
                osample_condition.setParameter("value2", "1");
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_IsGamePurchased$___", p);
        p.setSuccessProcess(containsProcess("getProcess_SubscriptionProposal$___")
            ? getCachedProcess("getProcess_SubscriptionProposal$___")
            : putProcess("getProcess_SubscriptionProposal$___", buildSubscriptionProposalProcess()));
        p.setFailureProcess(containsProcess("getProcess_IsUserSubscribed$___")
            ? getCachedProcess("getProcess_IsUserSubscribed$___")
            : putProcess("getProcess_IsUserSubscribed$___", buildIsUserSubscribedProcess()));
        return p;
    }

    /**
     * Marks user_status as "subscribed" for any wrapper-is-authorized other than "0", then sends
     * the user into the binary-update path through GetBinaryUpdate. Users with "0" get PrePaywall.
     * It is reached only for values other than "1", because IsGamePurchased takes "1" elsewhere.
     */
    private Process buildIsUserSubscribedProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("IsUserSubscribed");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceNotEqual_.getInstance_(this);
                osample_condition.setName("IsUserSubscribed");

                osample_condition.setParameter("pref1", "wrapper-is-authorized");
                osample_condition.setParameter("value2", "0");
                p.setCondition(osample_condition);
        }
        {
                Action a = SetPreference_.getInstance_(this);
                a.setName("Subscribed");
                a.cancel();
                a.putValue("pref", "user_status");
                a.putValue("value", "subscribed");
                p.addAction(a);
        }
        putProcess("getProcess_IsUserSubscribed$___", p);
        p.setSuccessProcess(containsProcess("getProcess_GetBinaryUpdate$___")
            ? getCachedProcess("getProcess_GetBinaryUpdate$___")
            : putProcess("getProcess_GetBinaryUpdate$___", buildGetBinaryUpdateProcess()));
        p.setFailureProcess(containsProcess("getProcess_PrePaywall$___")
            ? getCachedProcess("getProcess_PrePaywall$___")
            : putProcess("getProcess_PrePaywall$___", buildPrePaywallProcess()));
        return p;
    }

    /**
     * Decides whether a confirmed user is checked against the web service on this launch.
     * PreferenceModulo reads WrapperNbLaunch with modulo "5". MainProcess increments that counter
     * at every start, so the result moves with the launch count. Success re-queries through
     * GetUserStatus, and failure goes directly to IsGamePurchased.
     */
    private Process buildMsisdnVsGameLaunchProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("MsisdnVsGameLaunch");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceModulo_.getInstance_(this);
                osample_condition.setName("Modulo5WrapperLaunch");

                osample_condition.setParameter("pref", "WrapperNbLaunch");
                osample_condition.setParameter("modulo", "5");
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_MsisdnVsGameLaunch$___", p);
        p.setSuccessProcess(containsProcess("getProcess_GetUserStatus$___")
            ? getCachedProcess("getProcess_GetUserStatus$___")
            : putProcess("getProcess_GetUserStatus$___", buildGetUserStatusProcess()));
        p.setFailureProcess(containsProcess("getProcess_IsGamePurchased$___")
            ? getCachedProcess("getProcess_IsGamePurchased$___")
            : putProcess("getProcess_IsGamePurchased$___", buildIsGamePurchasedProcess()));
        return p;
    }

    /**
     * Throttles the optional-update prompt. The condition holds when optional_update_tag was last
     * updated more than "1d" ago. The action then writes "0" to the tag, and DisplayOptionalUpdate
     * shows the prompt. Within the window, control goes to OutFromBinaryUpdate and the app
     * continues without prompting.
     */
    private Process buildOptionalUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("OptionalUpdate");
        p.setEnabled(true);
        {
        Condition osample_condition = CheckPreferenceValidity_.getInstance_(this);
                osample_condition.setName("OptionalUpdateDisplayedMoreThanXTime");

                osample_condition.setParameter("preferenceName", "optional_update_tag");
                osample_condition.setParameter("wasUpdatedMoreThan", "1d");
                p.setCondition(osample_condition);
        }
        {
                Action a = SetPreference_.getInstance_(this);
                a.setName("ResetOptionalUpdateTagTmestamp");
                a.cancel();
                a.putValue("pref", "optional_update_tag");
                a.putValue("value", "0");
                p.addAction(a);
        }
        putProcess("getProcess_OptionalUpdate$___", p);
        p.setSuccessProcess(containsProcess("getProcess_DisplayOptionalUpdate$___")
            ? getCachedProcess("getProcess_DisplayOptionalUpdate$___")
            : putProcess("getProcess_DisplayOptionalUpdate$___", buildDisplayOptionalUpdateProcess()));
        p.setFailureProcess(containsProcess("getProcess_OutFromBinaryUpdate$___")
            ? getCachedProcess("getProcess_OutFromBinaryUpdate$___")
            : putProcess("getProcess_OutFromBinaryUpdate$___", buildOutFromBinaryUpdateProcess()));
        return p;
    }

    /**
     * Exit from the update path once no update is to be shown. Subscribers, meaning any
     * wrapper-is-authorized other than "0", go to RunApk. Others go to AnonymousBinaryUpdate,
     * whose try counter makes a second anonymous pass fall into the error chain.
     */
    private Process buildOutFromBinaryUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("OutFromBinaryUpdate");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceNotEqual_.getInstance_(this);
                osample_condition.setName("IsUserSubscribed");

                osample_condition.setParameter("pref1", "wrapper-is-authorized");
                osample_condition.setParameter("value2", "0");
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_OutFromBinaryUpdate$___", p);
        p.setSuccessProcess(containsProcess("getProcess_RunApk$___")
            ? getCachedProcess("getProcess_RunApk$___")
            : putProcess("getProcess_RunApk$___", buildRunApkProcess()));
        p.setFailureProcess(containsProcess("getProcess_AnonymousBinaryUpdate$___")
            ? getCachedProcess("getProcess_AnonymousBinaryUpdate$___")
            : putProcess("getProcess_AnonymousBinaryUpdate$___", buildAnonymousBinaryUpdateProcess()));
        return p;
    }

    /**
     * Leaf that shows the PaywallPurchased page under id "classicPaywall", with graphicFound in
     * its variables. It is the success branch of SubscriptionProposal, and the same action is
     * repeated in buildWebViewActions.
     */
    private Process buildPaywallPurchasedProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("PaywallPurchased");
        p.setEnabled(true);
        {
                Action a = WebView_.getInstance_(this);
                a.setName("ClassicPaywallPurchased_OP");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/PaywallPurchased.html");
                a.putValue("id", "classicPaywall");
                a.putValue("variables", new ArrayList<String>(Arrays.asList("graphicFound")));
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        putProcess("getProcess_PaywallPurchased$___", p);
        return p;
    }

    /**
     * Paywall entry for users whose wrapper-is-authorized is "0". The AndEx_ condition needs both
     * an offer tag inside special-offer-active and use-free-week-paywall equal to "1".
     * initPreferences seeds use-free-week-paywall with "0", so unless another writer sets it, the
     * else action shows the plain PrePaywall page instead of the one-free-week variant. No
     * successors are set.
     */
    private Process buildPrePaywallProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("PrePaywall");
        p.setEnabled(true);
        {
        AndEx_ ac_condition = AndEx_.getInstance_(this);
                ac_condition.setName("UseOneFreeWeekPaywall");
                {
                Condition acp = PreferenceContains_.getInstance_(this);
                acp.setName("IsChristmasOffer");
            
                // PreferenceContains tests for the offer tag as a substring of the stored value,
                // so special-offer-active may carry several tags.
                acp.setParameter("pref", "special-offer-active");
                acp.setParameter("contains", "GAME_CONTEST_HIVER_2025");
                ac_condition.addCondition(acp);
            }
                {
                Condition acp = PreferenceEqual_.getInstance_(this);
                acp.setName("IsOneFreeWeek");
            
                acp.setParameter("pref1", "use-free-week-paywall");
                acp.setParameter("value2", "1");
                ac_condition.addCondition(acp);
            }
                p.setCondition(ac_condition);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("OneFreeWeekPrePaywall");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/PrePaywallOneFreeWeek.html");
                a.putValue("id", "2clickFlow-PrePaywall-OneFreeWeek");
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("PrePaywall");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/PrePaywall.html");
                a.putValue("id", "2clickFlow-PrePaywall");
                a.putValue("forceReload", true);
                p.addElseAction(a);
        }
        putProcess("getProcess_PrePaywall$___", p);
        return p;
    }

    /**
     * Required-update screen selector. Subscribed users go to DisplayRequiredUpdateSubscribed.
     * Others get the RequiredAnonymous page, id "required_update_anon", as the else action. It is
     * reached when BinaryUpdatePriority finds wrapper-maj-optional not equal to "1".
     */
    private Process buildRequiredUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("RequiredUpdate");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceNotEqual_.getInstance_(this);
                osample_condition.setName("IsUserSubscribed");

                osample_condition.setParameter("pref1", "wrapper-is-authorized");
                osample_condition.setParameter("value2", "0");
                p.setCondition(osample_condition);
        }
        {
                Action a = WebView_.getInstance_(this);
                a.setName("DisplayRequiredUpdateAnonymous");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/RequiredAnonymous.html");
                a.putValue("id", "required_update_anon");
                a.putValue("forceReload", true);
                p.addElseAction(a);
        }
        putProcess("getProcess_RequiredUpdate$___", p);
        p.setSuccessProcess(containsProcess("getProcess_DisplayRequiredUpdateSubscribed$___")
            ? getCachedProcess("getProcess_DisplayRequiredUpdateSubscribed$___")
            : putProcess("getProcess_DisplayRequiredUpdateSubscribed$___", buildDisplayRequiredUpdateSubscribedProcess()));
        return p;
    }

    /**
     * Restarts the app after a forced web-view refresh, but only if the refresh left
     * UpdateWebviewsHttpResultCode equal to "200". Any other code does nothing here, because no
     * else action or failure successor is set.
     */
    private Process buildRestartOnJsonUpdateProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("RestartOnJsonUpdate");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceEqual_.getInstance_(this);
                osample_condition.setName("UpdateWebviewsResponseCodeOK");

                osample_condition.setParameter("pref1", "UpdateWebviewsHttpResultCode");
                osample_condition.setParameter("value2", "200");
                p.setCondition(osample_condition);
        }
        {
                Action a = RestartApk_.getInstance_(this);
                a.setName("RestartApk");
                a.cancel();
                p.addAction(a);
        }
        putProcess("getProcess_RestartOnJsonUpdate$___", p);
        return p;
    }

    /**
     * Launch sequence for the wrapped game. GameNbLaunch is incremented first, so
     * SubscriptionProposal's modulo check on the next launch sees the new count. Then the RunApk_
     * action runs and Close_ follows. There is no condition, so every arrival runs all three
     * actions in that order.
     */
    private Process buildRunApkProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("RunApk");
        p.setEnabled(true);
        {
                Action a = IncrementPreference_.getInstance_(this);
                a.setName("IncrementGameNbLaunch");
                a.cancel();
                a.putValue("pref", "GameNbLaunch");
                p.addAction(a);
        }
        {
                Action a = RunApk_.getInstance_(this);
                a.setName("RunApk");
                a.cancel();
                p.addAction(a);
        }
        {
                Action a = Close_.getInstance_(this);
                a.setName("Close");
                a.cancel();
                p.addAction(a);
        }
        putProcess("getProcess_RunApk$___", p);
        return p;
    }

    /**
     * Copies the four shared keys into the shared store when wrapper-is-authorized is not "0". It
     * has no success successor. A "0" value sends control to DeleteUserPreference, which removes
     * the local and shared user keys.
     */
    private Process buildShareSubscriptionInfoProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("ShareSubscriptionInfo");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceNotEqual_.getInstance_(this);
                osample_condition.setName("IsUserSubscribed");

                osample_condition.setParameter("pref1", "wrapper-is-authorized");
                osample_condition.setParameter("value2", "0");
                p.setCondition(osample_condition);
        }
        {
                Action a = SetSharedPreference_.getInstance_(this);
                a.setName("ShareUserPreference");
                a.cancel();
                // SetSharedPreference, GetSharedPreference in Start and DelSharedPreference all
                // receive this same four-key list under "pref".
                a.putValue("pref", new ArrayList<String>(Arrays.asList("wrapper-is-authorized", "wrapper-subscribed-pid", "buongiorno_wrap_proto_msisdn", "useNewLF")));
                p.addAction(a);
        }
        putProcess("getProcess_ShareSubscriptionInfo$___", p);
        p.setFailureProcess(containsProcess("getProcess_DeleteUserPreference$___")
            ? getCachedProcess("getProcess_DeleteUserPreference$___")
            : putProcess("getProcess_DeleteUserPreference$___", buildDeleteUserPreferenceProcess()));
        return p;
    }

    /**
     * Pause-then-exit leaf used after Start's failure screen. The Sleep_ action runs first and
     * Close_ second, with no condition.
     */
    private Process buildSleepNCloseProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("SleepNClose");
        p.setEnabled(true);
        {
                Action a = Sleep_.getInstance_(this);
                a.setName("Sleep");
                a.cancel();
                // 5d is a Java double literal, so the sleep action receives the value 5.0 through
                // setData rather than a string parameter.
                a.setData(5d);
                p.addAction(a);
        }
        {
                Action a = Close_.getInstance_(this);
                a.setName("Close");
                a.cancel();
                p.addAction(a);
        }
        putProcess("getProcess_SleepNClose$___", p);
        return p;
    }

    /**
     * Main branch after the startup housekeeping. The Operator_ condition compares the current
     * operator with two listed codes. The action imports the four shared user keys that
     * ShareSubscriptionInfo writes, so AuthenticationCheck can read a msisdn and authorization
     * state shared by another app. A match goes to AuthenticationCheck. Otherwise the
     * operator-failure screen "202" is shown, followed by SleepNClose.
     */
    private Process buildStartProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("Start");
        p.setEnabled(true);
        {
        Condition osample_condition = Operator_.getInstance_(this);
                osample_condition.setName("IsOrangeUser");

                // The codes are strings in an ArrayList under the wrapper-operator key, the same
                // list form Network_ uses for connection labels.
                osample_condition.setParameter("wrapper-operator", new ArrayList<String>(Arrays.asList("20801", "20802")));
                p.setCondition(osample_condition);
        }
        {
                Action a = GetSharedPreference_.getInstance_(this);
                a.setName("GetSharedUserPreference");
                a.cancel();
                a.putValue("pref", new ArrayList<String>(Arrays.asList("wrapper-is-authorized", "wrapper-subscribed-pid", "buongiorno_wrap_proto_msisdn", "useNewLF")));
                p.addAction(a);
        }
        putProcess("getProcess_Start$___", p);
        p.setSuccessProcess(containsProcess("getProcess_AuthenticationCheck$___")
            ? getCachedProcess("getProcess_AuthenticationCheck$___")
            : putProcess("getProcess_AuthenticationCheck$___", buildAuthenticationCheckProcess()));
        p.setFailureProcess(containsProcess("getProcess_UserNotOrange$___")
            ? getCachedProcess("getProcess_UserNotOrange$___")
            : putProcess("getProcess_UserNotOrange$___", buildUserNotOrangeProcess()));
        return p;
    }

    /**
     * Leaf that shows the Loading page as screen "201". MainProcess passes it to setSuccessProcess
     * first, so it is the first successor built when the graph is constructed.
     */
    private Process buildStartWrapperProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("StartWrapper");
        p.setEnabled(true);
        {
                Action a = WebView_.getInstance_(this);
                a.setName("StartWrapper_OP");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/Loading.html");
                a.putValue("id", "201");
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        putProcess("getProcess_StartWrapper$___", p);
        return p;
    }

    /**
     * Reached when wrapper-is-authorized equals "1". PreferenceModulo reads GameNbLaunch with
     * modulo "5", the counter RunApk increments before each launch. Success shows
     * PaywallPurchased. Failure goes to RunApk, so on most counts the game just starts.
     */
    private Process buildSubscriptionProposalProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("SubscriptionProposal");
        p.setEnabled(true);
        {
        Condition osample_condition = PreferenceModulo_.getInstance_(this);
                osample_condition.setName("Modulo5GameLaunch");

                osample_condition.setParameter("pref", "GameNbLaunch");
                osample_condition.setParameter("modulo", "5");
                p.setCondition(osample_condition);
        }
        putProcess("getProcess_SubscriptionProposal$___", p);
        p.setSuccessProcess(containsProcess("getProcess_PaywallPurchased$___")
            ? getCachedProcess("getProcess_PaywallPurchased$___")
            : putProcess("getProcess_PaywallPurchased$___", buildPaywallPurchasedProcess()));
        p.setFailureProcess(containsProcess("getProcess_RunApk$___")
            ? getCachedProcess("getProcess_RunApk$___")
            : putProcess("getProcess_RunApk$___", buildRunApkProcess()));
        return p;
    }

    /**
     * Container with no condition and no actions, reached from GetBinaryUpdate once an update is
     * detected. It passes two processes to setSuccessProcess in order: CleanBinaryPrefAfterUpdate,
     * which resets updating and removes update keys, and then DisplayUpdateSuccess. This also
     * fixes their build order.
     */
    private Process buildUpdateSuccessProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("UpdateSuccess");
        p.setEnabled(true);
        putProcess("getProcess_UpdateSuccess$___", p);
        p.setSuccessProcess(containsProcess("getProcess_CleanBinaryPrefAfterUpdate$___")
            ? getCachedProcess("getProcess_CleanBinaryPrefAfterUpdate$___")
            : putProcess("getProcess_CleanBinaryPrefAfterUpdate$___", buildCleanBinaryPrefAfterUpdateProcess()));
        p.setSuccessProcess(containsProcess("getProcess_DisplayUpdateSuccess$___")
            ? getCachedProcess("getProcess_DisplayUpdateSuccess$___")
            : putProcess("getProcess_DisplayUpdateSuccess$___", buildDisplayUpdateSuccessProcess()));
        return p;
    }

    /**
     * Screen id 202, reached when Start's operator check fails. Then it waits and closes through
     * SleepNClose.
     */
    private Process buildUserNotOrangeProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("UserNotOrange");
        p.setEnabled(true);
        {
                Action a = WebView_.getInstance_(this);
                a.setName("UserNotOrange_OP");
                a.cancel();
                a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UserNotOrange.html");
                a.putValue("id", "202");
                a.putValue("forceReload", true);
                p.addAction(a);
        }
        putProcess("getProcess_UserNotOrange$___", p);
        p.setSuccessProcess(containsProcess("getProcess_SleepNClose$___")
            ? getCachedProcess("getProcess_SleepNClose$___")
            : putProcess("getProcess_SleepNClose$___", buildSleepNCloseProcess()));
        return p;
    }

    /**
     * Root of the graph. Before any branching it resets per-launch state: user_status "anonymous",
     * WrapperNbLaunch incremented, nb_tries_opt_update_anon "0", new_subscription "0". These
     * writes are what later conditions start from. For example, AnonymousBinaryUpdate can let a
     * user through once per launch only because the counter is reset here. Five successors are
     * then passed to setSuccessProcess: StartWrapper, the two forced web-view refreshes,
     * EventCheck, and Start.
     */
    private Process buildMainProcess() {
        Process p = Process_.getInstance_(this);
        p.setName("MainProcess");
        p.setEnabled(true);
        {
                Action a = SetPreference_.getInstance_(this);
                a.setName("Anonymous");
                a.cancel();
                a.putValue("pref", "user_status");
                a.putValue("value", "anonymous");
                p.addAction(a);
        }
        {
                Action a = IncrementPreference_.getInstance_(this);
                a.setName("IncrementWrapperNbLaunch");
                a.cancel();
                a.putValue("pref", "WrapperNbLaunch");
                p.addAction(a);
        }
        {
                Action a = SetPreference_.getInstance_(this);
                a.setName("InitNbTryForOptinalUpdateAnon");
                a.cancel();
                a.putValue("pref", "nb_tries_opt_update_anon");
                a.putValue("value", "0");
                p.addAction(a);
        }
        {
                Action a = SetPreference_.getInstance_(this);
                a.setName("UnsetNewSubcription");
                a.cancel();
                a.putValue("pref", "new_subscription");
                a.putValue("value", "0");
                p.addAction(a);
        }
        // The root uses its own key, unlike the "getProcess_" keys of the sub-processes, and its
        // name matches the initialManualProcessName preference set in initPreferences.
        putProcess("initialBuiltInProcess$___", p);
        p.setSuccessProcess(containsProcess("getProcess_StartWrapper$___")
            ? getCachedProcess("getProcess_StartWrapper$___")
            : putProcess("getProcess_StartWrapper$___", buildStartWrapperProcess()));
        p.setSuccessProcess(containsProcess("getProcess_ForceUpdateWebViewOnUpdating$___")
            ? getCachedProcess("getProcess_ForceUpdateWebViewOnUpdating$___")
            : putProcess("getProcess_ForceUpdateWebViewOnUpdating$___", buildForceUpdateWebViewOnUpdatingProcess()));
        p.setSuccessProcess(containsProcess("getProcess_ForceUpdateWebView$___")
            ? getCachedProcess("getProcess_ForceUpdateWebView$___")
            : putProcess("getProcess_ForceUpdateWebView$___", buildForceUpdateWebViewProcess()));
        p.setSuccessProcess(containsProcess("getProcess_EventCheck$___")
            ? getCachedProcess("getProcess_EventCheck$___")
            : putProcess("getProcess_EventCheck$___", buildEventCheckProcess()));
        // Start is built last, so the whole authentication, paywall and update subgraph is built
        // through this call, and it reuses anything the earlier successors already registered.
        p.setSuccessProcess(containsProcess("getProcess_Start$___")
            ? getCachedProcess("getProcess_Start$___")
            : putProcess("getProcess_Start$___", buildStartProcess()));
        return p;
    }

    /**
     * Returns a single Entry whose name and only value are both "_". A new list is allocated on
     * every call.
     */
    @Override
    protected ArrayList<Entry> createEntries() {
        ArrayList<Entry> entries = new ArrayList<>();
        entries.add(new Entry("_", new String[]{"_"}));
        return entries;
    }

    /**
     * Builds a fresh list of WebView_ actions on every call, each configured with a name, an asset
     * url and mostly an id and forceReload. Many entries repeat, field for field, the actions that
     * the processes add, for example StartWrapper_OP as "201", PrePaywall and
     * ServiceUnavailable_OP as "500". Those are separate instances, so editing a page or id in a
     * process does not change the copy here, or the other way round.
     */
    protected ArrayList<Action> buildWebViewActions() {
        ArrayList<Action> actions = new ArrayList<>();
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayOptionalUpdateSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/OptionalSubscribed.html");
            a.putValue("id", "optional_update_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DownloadCompleteAnonymous");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "download_complete_anon");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("GameContest");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/xmas/index.html");
            a.putValue("id", "game-contest");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayDownloadProgressAnon");
            a.cancel();
            // For the download-progress pages, variables is put after forceReload and before id.
            // Each key is stored separately through putValue, so the call order only changes the
            // code layout.
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/Download.html");
            a.putValue("forceReload", true);
            a.putValue("variables", new ArrayList<String>(Arrays.asList("wrapper-version")));
            a.putValue("id", "update_download_progress_anon");
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("StartWrapper_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/Loading.html");
            a.putValue("id", "201");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("ClassicPaywall_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/Paywall.html");
            a.putValue("id", "2ClickFlow-classicPaywall");
            a.putValue("variables", new ArrayList<String>(Arrays.asList("graphicFound")));
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("FreeHugoSkaterUnsubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "hugoskater-free_unsubscribed");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("UserNotOrange_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UserNotOrange.html");
            a.putValue("id", "202");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayRequiredUpdateSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/RequiredSubscribed.html");
            a.putValue("id", "required_update_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            // The GameContest_KPI_* entries point at blank.html and, unlike most entries, set no
            // forceReload value.
            Action a = WebView_.getInstance_(this);
            a.setName("GameContest_KPI_UserSkip");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "game-contest-user-skip");
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayOptionalUpdateAnonymous");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/OptionalAnonymous.html");
            a.putValue("id", "optional_update_anon");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DownloadNetworkErrorNewSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/DownloadNetWorkError.html");
            a.putValue("id", "download_network_error_new_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DownloadNetworkErrorAnonymous");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/DownloadNetWorkError.html");
            a.putValue("id", "download_network_error_anon");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("UpdateSuccessAnonymous");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UpdateSuccessAnonymous.html");
            a.putValue("id", "update_success_anon");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("OneFreeWeekPrePaywall");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/PrePaywallOneFreeWeek.html");
            a.putValue("id", "2clickFlow-PrePaywall-OneFreeWeek");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("UpdateSuccessNewSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UpdateSuccessSubscribed.html");
            a.putValue("id", "update_success_new_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("RequiredUpdateRefusedNewSubs");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "new_subscribed_user_refused_update");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayRequiredUpdateAnonymous");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/RequiredAnonymous.html");
            a.putValue("id", "required_update_anon");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("OneFreeWeekRetention");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/RetentionOneFreeWeek.html");
            a.putValue("id", "2ClickFlow-Retention_OP-OneFreeWeek");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("ForceEnableMobileNetwork_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/ForceEnableMobileNetwork.html");
            a.putValue("id", "203");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("FreeHugoSkaterSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "hugoskater-free_subscribed");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayOptionalUpdateNewSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/OptionalSubscribed.html");
            a.putValue("id", "optional_update_new_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            // Loading_OP shares its url with StartWrapper_OP but sets no id.
            Action a = WebView_.getInstance_(this);
            a.setName("Loading_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/Loading.html");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("GameContestConfirm");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/xmas/confirm.html");
            a.putValue("id", "game-contest-confirm");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("GameContest_KPI_UserParticipated");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "game-contest-user-participate");
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("OptionalUpdateSkippedAnonymous");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "anonymous_user_skip_update");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("CancelUpdateDLSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "cancel_download_update_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("OptionalUpdateSkippedSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "subscribed_user_skip_update");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("Retention");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/Retention.html");
            a.putValue("id", "2ClickFlow-Retention_OP");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("RequiredUpdateRefusedAnonymous");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "anonymous_user_refused_update");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DownloadCompleteNewSubs");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "download_complete_new_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayDownloadProgressNewSubs");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/Download.html");
            a.putValue("forceReload", true);
            a.putValue("variables", new ArrayList<String>(Arrays.asList("wrapper-version")));
            a.putValue("id", "update_download_progress_new_subs");
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("ForceConnectionForSubscribe_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/ForceConnectionForSubscribe.html");
            a.putValue("id", "209");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("ConfirmSubscription_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/ConfirmSubscriptionBinaryUpdate.html");
            a.putValue("id", "2ClickFlow-ConfirmSubscription");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("GameContest_KPI_UserEnableDisplay");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "game-contest-user-enable");
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("UpdateSuccessSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UpdateSuccessSubscribed.html");
            a.putValue("id", "update_success_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("ClassicPaywallPurchased_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/PaywallPurchased.html");
            a.putValue("id", "classicPaywall");
            a.putValue("variables", new ArrayList<String>(Arrays.asList("graphicFound")));
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("CancelUpdateDLAnonymous");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "cancel_download_update_anon");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("GameContest_KPI_UserDisableDisplay");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "game-contest-user-disable");
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayRequiredUpdateNewSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/RequiredSubscribed.html");
            a.putValue("id", "required_update_new_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("OptionalUpdateSkippedNewSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "new_subscribed_user_skip_update");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DownloadCompleteSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "download_complete_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("RequiredUpdateRefusedSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "subscribed_user_refused_update");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("CancelUpdateDLNewSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/blank.html");
            a.putValue("id", "cancel_download_update_new_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DownloadNetworkErrorSubscribed");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/DownloadNetWorkError.html");
            a.putValue("id", "download_network_error_subs");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("OneFreeWeekPaywall");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/PaywallOneFreeWeek.html");
            a.putValue("id", "2ClickFlow-classicPaywall-OneFreeWeek");
            a.putValue("variables", new ArrayList<String>(Arrays.asList("graphicFound")));
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            // UpdateIdUnique sets no id. Its variables list names target-wrapper-id-uniq, one of
            // the keys CleanBinaryPrefAfterUpdate deletes after an update.
            Action a = WebView_.getInstance_(this);
            a.setName("UpdateIdUnique");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/UpdateIdUnique.html");
            a.putValue("variables", new ArrayList<String>(Arrays.asList("target-wrapper-id-uniq")));
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("PrePaywall");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/2ClickFlow/PrePaywall.html");
            a.putValue("id", "2clickFlow-PrePaywall");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("ForceEnableNetwork_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/ForceEnableNetwork.html");
            a.putValue("id", "215");
            a.putValue("forceReload", true);
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("ServiceUnavailable_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/ServiceUnavailable.html");
            a.putValue("id", "500");
            a.putValue("forceReload", true);
            a.putValue("variables", new ArrayList<String>(Arrays.asList("user-msg", "user-msg-title")));
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("DisplayDownloadProgressSubs");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/Download.html");
            a.putValue("forceReload", true);
            a.putValue("variables", new ArrayList<String>(Arrays.asList("wrapper-version")));
            a.putValue("id", "update_download_progress_subs");
            actions.add(a);
        }
        {
            Action a = WebView_.getInstance_(this);
            a.setName("NetAuthException_OP");
            a.cancel();
            a.putValue("url", "file:///android_asset/dvws_hca/c_/l_/OP/NetAuthException.html");
            a.putValue("id", "204");
            a.putValue("variables", new ArrayList<String>(Arrays.asList("user-msg")));
            a.putValue("forceReload", true);
            actions.add(a);
        }
        return actions;
    }

    /**
     * Seeds default preferences, all as strings, including numeric and boolean ones such as "12",
     * "1" and "true". The conditions above compare stored values with string literals like "1" and
     * "0", so the seed values are in the same form. Several seeds decide the first pass through
     * the graph. For example, wrapper-maj "0" makes CheckUpdate fail and skip the update screens,
     * and use-free-week-paywall "0" makes PrePaywall show the plain page.
     */
    protected void initPreferences() {
        setPreference("backgroundMethod", "imeiTime");
        setPreference("backGroundUpdateFrequency", "12");
        setPreference("displayGameContest", "1");
        setPreference("has-participated", "0");
        setPreference("initialBackgroundProcessName", "MainBackProcess");
        // MainProcess is the name buildMainProcess gives the root process.
        setPreference("initialManualProcessName", "MainProcess");
        setPreference("newtonLoginType", "cryptedMsisdn");
        // The rule-* entries that follow are stored as plain "success" or "skipped" strings, and
        // no condition in this class reads them.
        setPreference("prefixUrl", "https://operator-portal.example/s/wrapper/");
        setPreference("prefixUrlWassup", "https://operator-portal.example/s/wrapper/");
        setPreference("rule--", "skipped");
        setPreference("rule-back_process-is_background_process_rule", "success");
        setPreference("rule-christmas_one_free_week-update_config_rule", "skipped");
        setPreference("rule-conditions-for-wraper-lt-6-modify_condition_multi", "skipped");
        setPreference("rule-del_shared_preference-modify_action", "success");
        setPreference("rule-game_contest_force_get_user_status-modify_process", "skipped");
        setPreference("rule-game_contest_process-modify_process", "skipped");
        setPreference("rule-get_event-modify_action", "success");
        setPreference("rule-get_shared_user_preference-modify_action", "success");
        setPreference("rule-grahic_not_found_for_qa_tests-update_config_rule", "skipped");
        setPreference("rule-modify_process_hugo_skater-modify_process", "skipped");
        setPreference("rule-newton-login-type-update_config_rule", "success");
        setPreference("rule-set_shared_preference-modify_action", "success");
        // subscribeUrl, updateConfUrl and userStatusUrl repeat the query string of the WSURL
        // literals in the process builders. updateConfUrl matches GetCacheWebView and
        // userStatusUrl matches GetUserSubscriptions, so changing a URL means editing both places.
        setPreference("subscribeUrl", "https://operator-portal.example/s/wrapper/api/subscribe?productID=1&wrapperVersion=6.5.6&templateID=1&workflowSignature=f4310109627f2090d3b94e56a72c70c1&CPID=174907");
        setPreference("updateConfUrl", "https://process-config.example/get?productID=1&wrapperVersion=6.5.6&templateID=1&workflowSignature=f4310109627f2090d3b94e56a72c70c1&CPID=174907");
        setPreference("updateWebViewCheck", "true");
        // This default is what sends anonymous users to the plain PrePaywall page rather than the
        // one-free-week page.
        setPreference("use-free-week-paywall", "0");
        setPreference("useHardcodedProcess", "1");
        setPreference("userStatusUrl", "https://operator-portal.example/s/wrapper/api/get/user/status?productID=1&wrapperVersion=6.5.6&templateID=1&workflowSignature=f4310109627f2090d3b94e56a72c70c1&CPID=174907");
        setPreference("version", "f4310109627f2090d3b94e56a72c70c1");
        setPreference("WebServiceForceHipriNetwork", "true");
        setPreference("wrapper-download-token", "");
        setPreference("wrapper-download-url", "");
        // wrapper-maj "0" and wrapper-maj-optional "1" are the seeds CheckUpdate and
        // BinaryUpdatePriority compare against "1". wrapper-version is the value GetBinaryUpdate
        // compares with old-wrapper-version to detect a finished update.
        setPreference("wrapper-maj", "0");
        setPreference("wrapper-maj-optional", "1");
        setPreference("wrapper-version", "6.5.6");
        setPreference("assetsResourcesPath", "file:///android_asset/dvws_hca/c_/l_/");
        // ForceUpdateWebView measures the age of this key against "7d".
        setPreference("md5", "dd2a5d6bbf4f1e7a75c66c22f601243f|2025-11-12");
    }

    /**
     * Ignores index and returns a newly built list from buildWebViewActions on every call.
     */
    @Override
    protected ArrayList<Action> getActions(int index) {
        return buildWebViewActions();
    }

    /**
     * Ignores index. Each call writes the full default set again through initPreferences,
     * overwriting any of those keys stored earlier.
     */
    @Override
    protected void setUpPreferences(int index) {
        initPreferences();
    }

    /**
     * Forwards to the empty onPreStartHook, dropping index, so a subclass can add work without
     * overriding the WrapperBase method.
     */
    @Override
    protected void onPreStart(int index) {
        onPreStartHook();
    }

    /**
     * Forwards to the empty onPostStartHook, dropping index.
     */
    @Override
    protected void onPostStart(int index) {
        onPostStartHook();
    }

    /**
     * Empty by default, and subclasses may override it.
     */
    protected void onPreStartHook() { }

    protected void onPostStartHook() { }

    /**
     * Ignores index and builds the root through buildMainProcess on every call. If the registry
     * still holds keys from an earlier call, containsProcess finds them and the new root is linked
     * to the cached sub-processes instead of freshly built ones.
     */
    @Override
    protected Process getMainProcess(int index) {
        return buildMainProcess();
    }
}
