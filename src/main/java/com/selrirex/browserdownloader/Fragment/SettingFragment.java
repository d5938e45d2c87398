/*
 * Settings screen built on the platform preference framework: onCreate inflates the preference
 * hierarchy from XML, and onCreateView and onActivityCreated style the list in that order.
 * onResume fills the summaries from stored values, hides two entries on Android 10 and above, and
 * registers the fragment as a SharedPreferences listener. onPause unregisters it, so summaries
 * update live only while the screen is resumed. Taps are dispatched by title resource to import
 * and export tasks, other activities, the directory picker (whose result returns through
 * onActivityResult) and a password-lock dialog. Three change flags are exposed through public
 * accessors.
 */
package com.selrirex.browserdownloader.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrirex.browserdownloader.Activity.ChatActivity;
import com.selrirex.browserdownloader.Activity.ClearActivity;
import com.selrirex.browserdownloader.Activity.SettingActivity;
import com.selrirex.browserdownloader.Activity.WhitelistActivity;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;
import com.selrirex.browserdownloader.CryptUtils;
import com.selrirex.browserdownloader.DirectoryPicker;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Task.ExportBookmarksTask;
import com.selrirex.browserdownloader.Task.ExportWhitelistTask;
import com.selrirex.browserdownloader.Unit.IntentUnit;
import com.selrirex.browserdownloader.View.BDToast;
import com.selrirex.browserdownloader.ads.PurchaseUtils;

public class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    private static final int FIRST_REQUEST_CODE = 100;
    /**
     * Set to true by every shared-preference change seen while the listener is registered; nothing
     * in this class resets it.
     */
    private boolean spChange = false;
    /**
     * Only changed through setDBChange; no code in this class sets it otherwise.
     */
    private boolean dbChange = false;
    private boolean langChange = false;

    /**
     * Filled from resources in onResume and reused by onSharedPreferenceChanged to turn a stored
     * index into a display label.
     */
    private String[] seEntries;
    private String[] lEntries;
    private String[] ucEntries;
    private String[] tpEntries;
    private String[] rdEntries;
    private String[] npEntries;

    /**
     * Looked up in onResume; the listener relies on these being set, which onResume does in the
     * same pass that registers it.
     */
    private ListPreference searchEngine;
    private ListPreference currentLang;
    private ListPreference userAgent;
    private ListPreference tabPosition;
    private ListPreference rendering;
    private ListPreference notiPriority;

    private PreferenceManager mPreferenceManager;
    private ListView lv;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later findPreference call depends on the keys declared in this XML resource.
        addPreferencesFromResource(R.xml.preference_setting);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // getView returns the root built in onCreateView; this local shadows the field of the same
        // name.
        ListView lv = getView().findViewById(android.R.id.list);

        float dpScale = getResources().getDisplayMetrics().density;
        // Converts 8dp to pixels, rounding to nearest: density 2.0 gives 16.5, cast to 16; density
        // 1.5 gives 12.5, cast to 12.
        int paddingDp = (int)(8 * dpScale + 0.5f);

        // This runs after onCreateView in the fragment lifecycle, so the grey divider of 8dp set
        // here replaces the red 40px divider set there.
        lv.setBackgroundColor(Color.WHITE);
        lv.setDivider(new ColorDrawable(Color.rgb(242, 242, 242)));
        lv.setDividerHeight(paddingDp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        float dpScale = getResources().getDisplayMetrics().density;
        int paddingDp = (int)(8 * dpScale + 0.5f);

        // The superclass builds the view holding the list; padding is then applied around it.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundColor(Color.rgb(242, 242, 242));
        v.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
        ListView lv = v.findViewById(android.R.id.list);
        lv.setDivider(new ColorDrawable(Color.RED));
        lv.setDividerHeight(40);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
        // Paired with the unregister in onPause; registering before the default directory is
        // written below means that write also reaches onSharedPreferenceChanged.
        sp.registerOnSharedPreferenceChangeListener(this);

        //set versionString
        String versionString = "bd-" + "1.5.5076";
        Preference preference = findPreference(getString(R.string.sp_versionstring));
        preference.setSummary(versionString);

        // Set summary based on search engine
        seEntries = getResources().getStringArray(R.array.setting_entries_search_engine);
        searchEngine = (ListPreference) findPreference(getString(R.string.sp_search_engine));
        // The stored value is a numeric string, and a non-numeric one makes Integer.valueOf throw
        // NumberFormatException. 0 to 2 index the entries; anything else, such as "5", shows the
        // custom summary.
        int sei = Integer.valueOf(sp.getString(getString(R.string.sp_search_engine), "0"));
        if(sei >= 0 && sei <= 2) {
            String seSummary = seEntries[sei];
            searchEngine.setSummary(seSummary);
        } else {
            String seSummary = getString(R.string.setting_summary_search_engine_custom);
            searchEngine.setSummary(seSummary);
        }

        // Set summary based on lang
        lEntries = getResources().getStringArray(R.array.setting_entries_lang);
        currentLang = (ListPreference) findPreference(getString(R.string.sp_lang));
        int lang = 0;
        // Only the two Russian codes select index 1; every other value, including the default
        // "en-US", selects index 0.
        String language = sp.getString(getString(R.string.sp_lang), "en-US");
        if(TextUtils.equals(language, "ru-RU") || TextUtils.equals(language, "ru-rRU")) {
            lang = 1;
        }

        String summary = lEntries[lang];
        currentLang.setSummary(getResources().getString(R.string.setting_summary_lang)
                +" ("+summary+")");

        // Set summary based on usr agent
        ucEntries = getResources().getStringArray(R.array.setting_entries_user_agent);
        userAgent = (ListPreference) findPreference(getString(R.string.sp_user_agent));
        // Same scheme as the search engine, but only 0 and 1 are predefined; "2" or higher shows
        // the custom summary.
        int uai = Integer.valueOf(sp.getString(getString(R.string.sp_user_agent), "0"));
        if(uai >= 0 && uai <= 1) {
            String ucSummary = ucEntries[uai];
            userAgent.setSummary(ucSummary);
        } else {
            String ucSummary = getString(R.string.setting_summary_user_agent_custom);
            userAgent.setSummary(ucSummary);
        }

        // Set directory summary
        String currentPath = sp.getString(getString(R.string.sp_videodirectory), "");
        // An empty value means no directory has been stored yet. The default folder is written
        // with a synchronous commit, so later reads see a non-empty path.
        if(currentPath.equals("")) {
            currentPath = VideoDownloaderUtils.getWritableFolder(getActivity());
            // Store the default folder right away
            SharedPreferences.Editor spe = sp.edit();
            spe.putString(getString(R.string.sp_videodirectory), currentPath);
            spe.commit();
        }
        String currentPathSummary = getString(R.string.setting_summary_directory) + " " + currentPath;
        //get the Videodirectory Preference
        Preference videoDirectory = findPreference(getString(R.string.sp_videodirectory));
        //set summary
        if (videoDirectory != null) {
            videoDirectory.setSummary(currentPathSummary);
            //hide it on API 29 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PreferenceGroup pg = videoDirectory.getParent();
                if (pg != null) {
                    pg.removePreference(videoDirectory);
                }
            }
        }
        //hide subscription management on API 29 and above
        Preference manage_subs = findPreference("manage_subs");
        // The key is the literal "manage_subs" rather than a resource string. The entry is removed
        // under the same API 29 condition.
        if (manage_subs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PreferenceGroup pg = manage_subs.getParent();
            if (pg != null) {
                pg.removePreference(manage_subs);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Writes the lock flag and password in one commit, then sets the checkbox to match, so the UI
     * shows the stored state even if the user's tap toggled it the other way. Callers pass either
     * an empty string or a hash.
     */
    private void setPasswordLockPrefence(SharedPreferences sp, boolean bl, String pwd) {
        String password_lock_pref = getString(R.string.sp_passwordlock);
        String password_value_pref = getString(R.string.sp_passwordlock_pass);

        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(password_lock_pref, bl);
        //save the hashed password
        spe.putString(password_value_pref, pwd);
        spe.commit();

        // Assumes the preference under this key is a CheckBoxPreference; any other type would
        // throw ClassCastException.
        CheckBoxPreference passwordLock = (CheckBoxPreference) findPreference(password_lock_pref);
        passwordLock.setChecked(bl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Matches the code used when the fragment itself starts DirectoryPicker. Requests started
        // through getActivity() return to the activity, not here.
        if (requestCode == 43522432
                && resultCode == Activity.RESULT_OK) {
            // An empty "chosenDir" stores nothing. onResume re-reads this key to rebuild the
            // summary.
            String currentPath = (String) intent.getExtras().get("chosenDir");
            if (!currentPath.equals("")) {
                SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
                SharedPreferences.Editor spe = sp.edit();
                spe.putString(getString(R.string.sp_videodirectory), currentPath);
                spe.commit();
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         final Preference preference) {
        // Branches on the title resource id rather than the key, so two preferences sharing a
        // title would take the same branch.
        switch (preference.getTitleRes()){
            case R.string.setting_title_import_bookmarks:
                Intent import_intent = new Intent(Intent.ACTION_GET_CONTENT);
                import_intent.setType("text/plain");
                import_intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Started on the activity, so the result is delivered to the activity's
                // onActivityResult and not to this fragment.
                getActivity().startActivityForResult(import_intent, SettingActivity.REQUEST_IMPORT_BOOKMARKS);
                break;
            case R.string.setting_title_import_whilelist:
                Intent import_whilelist_intent = new Intent(Intent.ACTION_GET_CONTENT);
                import_whilelist_intent.setType("text/plain");
                import_whilelist_intent.addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(import_whilelist_intent, SettingActivity.REQUEST_IMPORT_WHITELIST);
                break;
            case R.string.setting_title_export_bookmarks:
                // The export tasks run asynchronously with the activity as context; the fragment
                // does not wait for them.
                ExportBookmarksTask task = new ExportBookmarksTask(getActivity());
                task.execute();
                break;
            case R.string.setting_title_export_whilelist:
                ExportWhitelistTask exportTask = new ExportWhitelistTask(getActivity());
                exportTask.execute();
                break;
            case R.string.setting_title_whitelist:
                Intent intent = new Intent(getActivity(), WhitelistActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.string.setting_title_directory:
                // Started from the fragment so the result comes back to onActivityResult above
                // with this same code.
                startActivityForResult(new Intent(getActivity(), DirectoryPicker.class), 43522432);
                break;
            case R.string.setting_title_chat:
                startActivity(new Intent(getActivity(), ChatActivity.class));
                break;
            case R.string.setting_title_clear_control:
                Intent clearintent = new Intent(getActivity(), ClearActivity.class);
                getActivity().startActivityForResult(clearintent, 260);
                break;
            case R.string.sp_manage_subs:
                //jump to google page
                try {
                    // Builds the store's subscription page URL from the current product id and the
                    // package name. Any exception, such as no activity able to open the link, is
                    // printed and ignored.
                    String sku = PurchaseUtils.getCurrentProductID(getActivity());
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?"
                                    + "sku=" + sku
                                    + "&package=" + "com.selrirex.browserdownloader")));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;
            case R.string.setting_title_passwordlock_enable:

                final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
                // Reads the stored lock flag. The dialog opens only when that flag is true; when
                // it is false, nothing is written here and any stored password stays as it is.
                boolean isPasswordLockOn = sp.getBoolean(getString(R.string.sp_passwordlock), false);
                if(isPasswordLockOn) {
                    // Skips the dialog when the activity is finishing, since showing a window on a
                    // finishing activity can fail.
                    if(!getActivity().isFinishing()){

                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View view = inflater.inflate(R.layout.passwordlock_setting, null);

                        final EditText EditText_Pwd1 = view.findViewById(R.id.EditText_Pwd1);
                        final EditText EditText_Pwd2 = view.findViewById(R.id.EditText_Pwd2);
                        final TextView TextView_PwdProblem = view.findViewById(R.id.TextView_PwdProblem);

                        // Only the second field is watched, so editing the first field afterwards
                        // does not refresh the message.
                        EditText_Pwd2.addTextChangedListener(new TextWatcher() {

                            public void afterTextChanged(Editable s) {
                                String pwd1 = EditText_Pwd1.getText().toString().trim();
                                String pwd2 = EditText_Pwd2.getText().toString().trim();
                                if(pwd1.equals(pwd2)){
                                    TextView_PwdProblem.setText(R.string.settings_password_match);
                                }else{
                                    TextView_PwdProblem.setText(R.string.settings_password_notmatch);
                                }
                                // Checked after the match test so it overrides it. For example,
                                // two empty fields are equal, but the final message is the
                                // empty-password one.
                                if(pwd2.equals("")) {
                                    TextView_PwdProblem.setText(R.string.settings_password_empty);
                                }
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });

                        AlertDialog.Builder passwordDialog = new AlertDialog.Builder(getActivity());
                        passwordDialog.setView(view);
                        // Not cancelable, so the user must press OK or CANCEL. Both paths write
                        // the flag, so the lock is never left on without a stored hash.
                        passwordDialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String pwd1 = EditText_Pwd1.getText().toString().trim();
                                String pwd2 = EditText_Pwd2.getText().toString().trim();
                                // Input is trimmed, so a password of only spaces counts as empty
                                // and the lock is switched off.
                                if(pwd1.equals("")||pwd2.equals("")) {
                                    setPasswordLockPrefence(sp, false, "");
                                    BDToast.show(getActivity(), R.string.settings_password_empty);
                                    return;
                                }
                                if(pwd1.equals(pwd2)) {
                                    // Only the salted MD5 hash is stored, never the typed text.
                                    String hashedPwd1 = CryptUtils.salt_md5(pwd1, CryptUtils.DEFAULT_SALT);
                                    setPasswordLockPrefence(sp, true, hashedPwd1);
                                    BDToast.show(getActivity(), R.string.settings_passwordlock_aplynotice);

                                }else {
                                    setPasswordLockPrefence(sp, false, "");
                                    BDToast.show(getActivity(), R.string.settings_password_notmatch);
                                }
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling switches the lock off and clears the stored password.
                                setPasswordLockPrefence(sp, false, "");
                                dialog.dismiss();
                            }
                        });
                        AlertDialog set_password = passwordDialog.create();
                        set_password.show();
                    }
                }
                break;
            default:
                break;
        }
        // The superclass call keeps the framework's default click handling, such as opening nested
        // screens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Set for every key, including the default directory written by onResume.
        spChange = true;

        if(key.equals(getString(R.string.sp_search_engine))) {
            int sei = Integer.valueOf(sharedPreferences.getString(key, "0"));
            // if predefined
            if(sei >= 0 && sei <= 2) {
                String seSummary = seEntries[sei];
                searchEngine.setSummary(seSummary);
            } else {
                // Forces any non-predefined value to "5", which persists and calls this listener
                // again with "5". That call lands here once more, but setting the same value fires
                // no further change, so it stops. For example, "3" becomes "5" after one extra
                // callback.
                searchEngine.setValue("5");
                searchEngine.setSummary(R.string.setting_summary_search_engine_custom);

            }
        } else if(key.equals(getString(R.string.sp_lang))) {
            // Records the change both in this fragment and through IntentUnit.
            langChange = true;
            IntentUnit.setLangChange(true);
            int langInt = 0;
            String language = sharedPreferences.getString(key, "en-US");
            if(TextUtils.equals(language, "ru-RU") || TextUtils.equals(language, "ru-rRU")) {
                langInt = 1;
            }

            String summary = lEntries[langInt];
            currentLang.setSummary(getResources().getString(R.string.setting_summary_lang) + " (" + summary + ")");

            //need to refresh ui to get new language setting
            Activity activity = getActivity();
            if (activity != null) {
                // Recreating the activity rebuilds its views so resources load in the new
                // language; it is skipped when the fragment is detached.
                activity.recreate();
            }

        } else if(key.equals(getString(R.string.sp_user_agent))) {
            int uai = Integer.valueOf(sharedPreferences.getString(key, "0"));
            // if predefined
            if(uai >= 0 && uai <= 1) {
                String ucSummary = ucEntries[uai];
                userAgent.setSummary(ucSummary);
            } else { // if custom
                // Same normalisation as the search engine: any custom value is forced to "2", and
                // the repeated write stops because the value is unchanged.
                userAgent.setValue("2");
                userAgent.setSummary(R.string.setting_summary_user_agent_custom);
            }
        }else if(key.equals(getString(R.string.sp_cookies))){
            // Defaults to accepting cookies when the key is absent, and applies the choice at once
            // to the process-wide WebView CookieManager.
            boolean cookie = sharedPreferences.getBoolean(getString(R.string.sp_cookies),true);
            CookieManager.getInstance().setAcceptCookie(cookie);
        }
    }

    /**
     * Stays true once set; this class provides no reset for it or for langChange.
     */
    public boolean isSPChange() {
        return spChange;
    }

    public boolean isDBChange() {
        return dbChange;
    }

    public boolean isLangChange() {
        return langChange;
    }

    /**
     * The only write to dbChange in this class.
     */
    public void setDBChange(boolean db) {
        dbChange = db;
    }
}
