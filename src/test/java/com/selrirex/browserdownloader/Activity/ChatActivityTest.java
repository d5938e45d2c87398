/*
 * Drives the chat screen in Robolectric against a local ChatServiceStandIn server. Each test saves
 * the chat key and service URL, builds the activity, then types into the input and taps send.
 * Results are read from the message list adapter and the status line. The tests cover the cut
 * context, ad pacing, a failed service, the daily limit, blank input and the missing-key state.
 */
package com.selrirex.browserdownloader.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import chatservice.ChatServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private ChatActivity chat;

    /**
     * Both writes use commit, so they are saved before the activity is built and reads them. The
     * key goes to the "chk" file and the URL to the default preferences. The built activity is
     * kept in the chat field, which every helper below reads.
     */
    private ChatActivity open(String key, String url) {
        app.getSharedPreferences("chk", Context.MODE_PRIVATE).edit().putString("RC_CHATK", key).commit();
        sp.edit().putString("sp_chat_url", url).commit();
        chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return chat;
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    private ListView messages() {
        return chat.findViewById(R.id.chat_messages);
    }

    private String status() {
        TextView status = chat.findViewById(R.id.chat_status);
        // A hidden status counts as empty, so callers can wait for an error with isEmpty even if
        // the view keeps old text.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private String lastMessage() {
        // Reads the adapter's last item, so callers must first wait until at least one row exists.
        return (String) messages().getAdapter().getItem(messages().getAdapter().getCount() - 1);
    }

    @Test
    public void aConversationSendsTheKeyAndTheCutContextAndShowsTheReplies() throws Exception {
        // With a context length of 2, the second send reports 3 messages (one, its reply, two).
        // The third send still reports 3, so older history is dropped from what is sent.
        sp.edit().putLong("RC_CHATCONTEXT_LENGTH", 2).commit();
        // The service takes key "k1", the same key open saves, so the sends get replies. Leaving
        // the try block closes the service, and the sends after it depend on that.
        try (ChatServiceStandIn service = new ChatServiceStandIn(0, "k1")) {
            open("k1", service.url());
            send("one");
            // Each answered send adds two rows, the user's line and the reply, so the count goes
            // 2, 4, 6.
            TestSupport.waitFor(() -> messages().getAdapter().getCount() == 2);
            assertEquals("You: one", messages().getAdapter().getItem(0));
            assertEquals("Chat: You said \"one\"; I have 1 messages of this chat.", lastMessage());
            send("two");
            TestSupport.waitFor(() -> messages().getAdapter().getCount() == 4);
            assertTrue(lastMessage().endsWith("I have 3 messages of this chat."));
            // The oldest messages fall out of the context.
            send("three");
            TestSupport.waitFor(() -> messages().getAdapter().getCount() == 6);
            assertTrue(lastMessage(), lastMessage().endsWith("I have 3 messages of this chat."));
            // Every third message brings an ad.
            TestSupport.waitFor(() -> ShadowLog.getLogsForTag("StandInAd").toString().contains("shown"));
        }
        // With the service gone, the error is shown and no reply is added.
        send("four");
        TestSupport.waitFor(() -> !status().isEmpty());
        assertTrue(status(), status().startsWith("The chat did not answer"));
        // Seven rows: the six from before plus the unanswered "four", which stays in the list
        // without a reply.
        assertEquals(7, messages().getAdapter().getCount());
        // The closed ad loads the next, which the sixth message brings.
        send("five");
        send("six");
        // Two "shown" lines are expected: the first ad came with the third message and the next
        // comes with the sixth.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("StandInAd").stream().filter(l -> l.msg.startsWith("shown")).count() == 2);
    }

    @Test
    public void theDailyLimitStopsSendingUntilANewDay() throws Exception {
        // One message per day: the second send is refused with the limit text and adds no rows.
        sp.edit().putLong("RC_CHATMESPERDAY_COUNT", 1).commit();
        try (ChatServiceStandIn service = new ChatServiceStandIn(0, "k1")) {
            open("k1", service.url());
            send("one");
            TestSupport.waitFor(() -> messages().getAdapter().getCount() == 2);
            send("two");
            assertEquals(chat.getString(R.string.chat_limit, 1), status());
            assertEquals(2, messages().getAdapter().getCount());

            // An old saved day makes the next send count as a new day, so the same text goes
            // through and two rows are added.
            sp.edit().putString("sp_chat_day", "20000101").commit();
            send("two");
            TestSupport.waitFor(() -> messages().getAdapter().getCount() == 4);
        }
    }

    @Test
    public void anEmptyMessageIsNotSentAndWithoutAKeyTheChatIsUnavailable() {
        open("k1", "http://127.0.0.1:1/none");
        // The blank text is dropped before any request, so no row is added and sp_chat_count stays
        // 0.
        send("   ");
        assertEquals(0, messages().getAdapter().getCount());
        assertEquals(0, sp.getInt("sp_chat_count", 0));

        // Reopening with an empty key builds a new activity, which shows the unavailable text and
        // disables send.
        open("", "http://127.0.0.1:1/none");
        assertEquals(chat.getString(R.string.chat_unavailable), status());
        assertFalse(chat.findViewById(R.id.chat_send).isEnabled());
    }
}
