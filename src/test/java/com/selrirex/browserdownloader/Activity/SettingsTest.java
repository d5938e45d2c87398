/*
 * Covers the settings screens and what their choices change elsewhere: user agent and language
 * reaching the browser, bookmark and whitelist export and import through files, the whitelist
 * editor, clear-on-exit choices and the clearing job, the password lock at start-up, and the
 * directory picker filling the video folder preference. Helpers find preferences by title resource
 * through nested groups. They also open settings the way the browser does, from the intent its
 * settings button starts.
 */
package com.selrirex.browserdownloader.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrirex.browserdownloader.Browser.AdBlock;
import com.selrirex.browserdownloader.CryptUtils;
import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.DirectoryPicker;
import com.selrirex.browserdownloader.Fragment.SettingFragment;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Service.ClearService;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.View.BDWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The settings activity puts its fragment in the content container, so it is looked up by
     * android.R.id.content.
     */
    private static SettingFragment fragment(Activity settings) {
        return (SettingFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Depth-first search by title resource: a matching group is returned before its children, and
     * null means no preference has that title. On a hit inside a group the nested search runs
     * twice, once to test and once to return.
     */
    private static Preference titled(PreferenceGroup group, int titleRes) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p.getTitleRes() == titleRes) return p;
            if (p instanceof PreferenceGroup && titled((PreferenceGroup) p, titleRes) != null) return titled((PreferenceGroup) p, titleRes);
        }
        return null;
    }

    private static void click(SettingFragment fragment, int titleRes) {
        // Sends the click through onPreferenceTreeClick as the screen would; an unknown title
        // passes null.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), titled(fragment.getPreferenceScreen(), titleRes));
    }

    /**
     * Takes the intent the settings button started and builds SettingActivity from it, so whatever
     * the browser put there reaches settings. The browser is paused and stopped first, as when
     * settings covers it, so a later restart and resume runs that path.
     */
    private SettingActivity openSettings(ActivityController<BrowserActivity> browser) {
        browser.get().findViewById(R.id.main_settings_btn).performClick();
        Intent open = shadowOf(browser.get()).getNextStartedActivity();
        browser.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        TestSupport.waitFor(() -> true);
        return settings;
    }

    @Test
    public void settingsFromTheBrowserReachItsTabsAndANewLanguageRecreatesIt() {
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        BDWebView tab = (BDWebView) browser.get().getCurrentAlbumController();
        // The mobile agent string is kept to compare with the string after the change.
        String mobile = tab.getSettings().getUserAgentString();
        SettingFragment fragment = fragment(openSettings(browser));

        ((ListPreference) fragment.findPreference("sp_user_agent")).setValue("1");
        // Value "1" shows the Desktop summary. The tab picks up the desktop agent, which contains
        // X11, only after the browser restarts and resumes.
        assertEquals("Desktop", fragment.findPreference("sp_user_agent").getSummary().toString());
        browser.restart().resume();
        assertTrue(tab.getSettings().getUserAgentString().contains("X11"));
        assertNotSame(mobile, tab.getSettings().getUserAgentString());

        fragment = fragment(openSettings(browser));
        ((ListPreference) fragment.findPreference("sp_lang")).setValue("ru-RU");
        // The instance before the restart is kept; waitFor passes once the controller holds a new
        // one, meaning the language change recreated the browser.
        BrowserActivity before = browser.get();
        browser.restart().resume();
        TestSupport.waitFor(() -> browser.get() != before);
        // The button text, the omnibox hint and the settings title all appear in Russian after the
        // recreation.
        assertEquals("Настройки", ((Button) browser.get().findViewById(R.id.main_settings_btn)).getText().toString());
        assertEquals("Поиск или адрес", ((EditText) browser.get().findViewById(R.id.main_omnibox_input)).getHint().toString());
        assertEquals("Настройки", openSettings(browser).getTitle().toString());
    }

    @Test
    public void bookmarksAndTheWhitelistAreExportedAndImportedAgain() throws Exception {
        // One bookmark and one whitelisted domain are written straight to the database before
        // settings open.
        RecordAction action = new RecordAction(app);
        action.open(true);
        action.addBookmark("News", "http://news.test/");
        action.addDomain("shop.test");
        action.close();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingFragment fragment = fragment(settings);

        click(fragment, R.string.setting_title_export_bookmarks);
        click(fragment, R.string.setting_title_export_whilelist);
        // The test waits until both export toasts have shown before it reads the file or the toast
        // text.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The bookmarks file is in the public Downloads folder under BrowserUnit.BOOKMARKS_FILE.
        // The latest toast is for the whitelist, so its file name is swapped out to compare
        // against the bookmarks message.
        File bookmarks = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), BrowserUnit.BOOKMARKS_FILE);
        assertEquals(settings.getString(R.string.toast_export_done, bookmarks.getPath()), ShadowToast.getTextOfLatestToast().replace(BrowserUnit.WHITELIST_FILE, BrowserUnit.BOOKMARKS_FILE));
        // Each bookmark is written as one line: title, tab, URL, newline.
        assertEquals("News\thttp://news.test/\n", new String(java.nio.file.Files.readAllBytes(bookmarks.toPath())));

        // Both stores are emptied, so only the imports can bring the entries back.
        BrowserUnit.clearBookmarks(app);
        new AdBlock(app).removeDomain("shop.test");
        click(fragment, R.string.setting_title_import_bookmarks);
        // Import asks for a file with ACTION_GET_CONTENT. The result is delivered as if the user
        // chose the exported file.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bookmarks)));
        click(fragment, R.string.setting_title_import_whilelist);
        pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The whitelist file is taken from the same folder as the bookmarks file.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(bookmarks.getParentFile(), BrowserUnit.WHITELIST_FILE))));

        action.open(false);
        List<String[]> restored = action.listBookmarks();
        action.close();
        assertEquals("News", restored.get(0)[0]);
        assertEquals("http://news.test/", restored.get(0)[1]);
        assertTrue(new AdBlock(app).isWhite("https://www.shop.test/cart"));
        // The last toast reports one imported item.
        assertEquals(settings.getString(R.string.toast_import_done, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whitelistEditsChangeTheAdBlockersAnswerAtOnce() {
        // Edits in the editor must change the answers of this instance, which was built earlier,
        // without reloading it.
        AdBlock tabsAdBlock = new AdBlock(app);
        WhitelistActivity whitelist = Robolectric.buildActivity(WhitelistActivity.class).setup().get();
        EditText input = whitelist.findViewById(R.id.whitelist_input);
        ListView list = whitelist.findViewById(R.id.whitelist_list);

        // Blank input adds no row.
        input.setText("  ");
        whitelist.findViewById(R.id.whitelist_add).performClick();
        assertEquals(0, list.getAdapter().getCount());
        input.setText("www.Shop.test");
        whitelist.findViewById(R.id.whitelist_add).performClick();
        assertTrue(tabsAdBlock.isWhite("http://deals.shop.test/"));
        assertFalse(tabsAdBlock.isWhite("http://other.test/"));

        shadowOf(list).populateItems();
        assertEquals("shop.test", ((TextView) list.getChildAt(0).findViewById(R.id.tab_item_title)).getText().toString());
        // The row's close button removes the domain: the list empties and the subdomain is no
        // longer white.
        list.getChildAt(0).findViewById(R.id.tab_item_close).performClick();
        assertFalse(tabsAdBlock.isWhite("http://deals.shop.test/"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void clearControlsChoicesAreClearedWhenTheAppIsLeft() throws Exception {
        ClearActivity clear = Robolectric.buildActivity(ClearActivity.class).setup().get();
        android.preference.PreferenceFragment choices = (android.preference.PreferenceFragment) clear.getFragmentManager().findFragmentById(android.R.id.content);
        // By default cache is checked and bookmarks are not; cookies are switched on here.
        assertTrue(((CheckBoxPreference) choices.findPreference("sp_clear_cache")).isChecked());
        assertFalse(((CheckBoxPreference) choices.findPreference("sp_clear_bookmarks")).isChecked());
        ((CheckBoxPreference) choices.findPreference("sp_clear_cookie")).setChecked(true);

        // A cookie, a cache file and a bookmark are set up; only the first two should be cleared.
        CookieManager.getInstance().setCookie("http://site.test/", "id=1");
        File cached = new File(app.getCacheDir(), "page.bin");
        assertTrue(cached.createNewFile());
        RecordAction action = new RecordAction(app);
        action.open(true);
        action.addBookmark("Kept", "http://kept.test/");
        action.close();

        // JobIntentService keeps the job scheduler of the first context that queued work.
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The map of work enqueuers is static, so emptying it makes the next enqueue build one
        // bound to this test's context.
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        // With the exit dialog off, back finishes the browser at once, and that queues the clear
        // job.
        sp.edit().putBoolean("RC_SHOW_EXIT_DIALOG", false).commit();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The first pending job carries ClearService.JOB_ID.
        assertEquals(ClearService.JOB_ID, jobs.getAllPendingJobs().get(0).getId());

        // What the service does with the queued work.
        ClearService.clearData(app);
        assertNull(CookieManager.getInstance().getCookie("http://site.test/"));
        assertFalse(cached.exists());
        action.open(false);
        // The bookmark remains because bookmarks were not checked.
        assertEquals(1, action.listBookmarks().size());
        action.close();
    }

    @Test
    public void thePasswordLockRefusesAWrongPasswordAndLetsTheRightOneIn() {
        SettingFragment fragment = fragment(Robolectric.buildActivity(SettingActivity.class).setup().get());
        ((CheckBoxPreference) fragment.findPreference("sp_passwordlock")).setChecked(true);
        // With the box ticked, clicking the title opens the set-password dialog, where both fields
        // are filled the same.
        click(fragment, R.string.setting_title_passwordlock_enable);
        AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) set.findViewById(R.id.EditText_Pwd1)).setText("secret");
        ((EditText) set.findViewById(R.id.EditText_Pwd2)).setText("secret");
        set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        // The saved value is the salted MD5 from CryptUtils, not the password itself.
        assertEquals(CryptUtils.salt_md5("secret", CryptUtils.DEFAULT_SALT), sp.getString("sp_passwordlock_pass", ""));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three tries: empty, wrong, then right. Before each one no activity may have started.
        // Only the right password starts the browser and finishes the splash.
        for (String password : new String[]{"", "wrong", "secret"}) {
            // A prompt counts only if it is not the set dialog and is showing, so each refused
            // password must bring a new prompt.
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != set && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertNull(shadowOf(app).peekNextStartedActivity());
            // The prompt's field is found by type in its view tree.
            EditText field = (EditText) TestSupport.findView(ask.getWindow().getDecorView(), EditText.class);
            field.setText(password);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> !ask.isShowing());
        }
        assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theDirectoryPickerReturnsTheChosenFolder() throws Exception {
        // The folders a/deep and b sit under a root that is saved as the video folder, so the
        // picker opens at that root.
        File root = new File(app.getFilesDir(), "videos");
        assertTrue(new File(root, "a/deep").mkdirs() && new File(root, "b").mkdirs());
        sp.edit().putString("sp_videodirectory", root.getPath()).commit();
        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class).setup().get();
        ListView list = picker.findViewById(R.id.directory_list);
        // Row 0 is "..", then the subfolders, with a before b.
        assertEquals("..", list.getAdapter().getItem(0));
        assertEquals("a", list.getAdapter().getItem(1));
        // Entering a shows its path. Row 0 leads back to the root, where row 2 is b, which is then
        // chosen.
        shadowOf(list).performItemClick(1);
        assertEquals(new File(root, "a").getPath(), ((TextView) picker.findViewById(R.id.directory_path)).getText().toString());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        picker.findViewById(R.id.directory_choose).performClick();

        // The picker returns RESULT_OK with the path in chosenDir. Passing that result to the
        // settings fragment saves it as sp_videodirectory.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(new File(root, "b").getPath(), result.getStringExtra("chosenDir"));
        fragment(Robolectric.buildActivity(SettingActivity.class).setup().get()).onActivityResult(43522432, Activity.RESULT_OK, result);
        assertEquals(new File(root, "b").getPath(), sp.getString("sp_videodirectory", ""));
    }
}
