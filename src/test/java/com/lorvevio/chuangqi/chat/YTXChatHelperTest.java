/*
 * Drives YTXChatHelper under Robolectric after starting SplashActivity, whose onCreate initializes
 * the helper. Each test logs in and sends to the same id it logged in with, so a sent message
 * comes back into the helper's incoming path on the main looper. Listeners set in setup collect
 * send results, received and downloaded messages, amplitudes and play results into lists, which
 * tests read only after idling the looper.
 */
package com.lorvevio.chuangqi.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.lorvevio.chuangqi.other.SplashActivity;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The chat jobs through YTXChatHelper, as the game screen starts it, on the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YTXChatHelperTest {

    /**
     * Used as both the login id and the session id, so every message is addressed to the logged-in
     * user.
     */
    private static final String USER = "10001";

    private final YTXChatHelper helper = YTXChatHelper.getInstance();
    private final List<ECError> sendResults = new ArrayList<>();
    private final List<ECMessage> sent = new ArrayList<>();
    private final List<ECMessage> received = new ArrayList<>();
    private final List<ECError> downloadResults = new ArrayList<>();
    private final List<ECMessage> downloaded = new ArrayList<>();
    private final List<Double> amplitudes = new ArrayList<>();
    private final List<ECError> playResults = new ArrayList<>();
    private final ECChatManager.OnSendMessageListener sendListener = (error, message) -> {
        sendResults.add(error);
        sent.add(message);
    };

    @Before
    public void startGameScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup runs onCreate, where the chat helper is initialized; idle then runs anything that
        // step posted to the main looper.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        helper.setOnMessageReportCallback(new YTXChatHelper.IMessageReportCallback() {
            @Override
            public void onReceiveMessage(ECMessage msg) {
                received.add(msg);
            }

            @Override
            public void onDownloadMediaMessageComplete(ECError error, ECMessage msg) {
                downloadResults.add(error);
                downloaded.add(msg);
            }
        });
        helper.setOnRecordingAmplitudeListener(amplitudes::add);
        helper.setSessionId(USER);
    }

    /**
     * Chat results arrive as posts to the main looper, so the callback lists stay empty until this
     * runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int login(String voipId) {
        List<ECError> results = new ArrayList<>();
        helper.login(voipId, "pwd", "sig", results::add);
        idle();
        // Uses the last result the login callback reported; if none arrived during idle, get fails
        // with an index error.
        return results.get(results.size() - 1).errorCode;
    }

    /** An AMR-NB file of 20 ms frames at 12.2 kbit/s. */
    private static byte[] amr(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < frames; i++) {
            // Frame type (0x3c >> 3) & 0x0f is 7, which FileAccessor reads as 31 bytes after the
            // header byte, so each frame is 32 bytes and counts as 20 ms.
            out.write(0x3c);
            out.writeBytes(new byte[31]);
        }
        return out.toByteArray();
    }

    /**
     * Begins recording and writes what the microphone would have: the recording is named after
     * the clock's millisecond, so every name from just before the call to just after it gets it.
     */
    private void record(ECChatManager.OnSendMessageListener listener, int frames) throws IOException {
        long from = System.currentTimeMillis();
        helper.beginRecordVocie(listener);
        long to = System.currentTimeMillis();
        // For example, from 1000 and to 1002 writes three files, one of which carries the name the
        // helper chose.
        for (long time = from; time <= to; time++) {
            Files.write(new File(FileAccessor.getVoicePathName(), FileAccessor.md5(String.valueOf(time)) + ".amr").toPath(),
                    amr(frames));
        }
    }

    /** Records 2.5 s of voice to the user's own session and lets it go round. */
    private void sendVoice() throws IOException {
        // 125 frames of 20 ms are 2500 ms, which calculateVoiceTime truncates to 2 whole seconds.
        record(sendListener, 125);
        helper.endRecordVoice(sendListener);
        idle();
    }

    @Test
    public void loginReportsConnectResultAndSendingNeedsIt() {
        // An empty id must not connect, and a send without a connection reports a non-200 code
        // with nothing coming back.
        assertNotEquals(200, login(""));
        helper.setTextMessage("hello", sendListener);
        idle();
        assertNotEquals(200, sendResults.get(0).errorCode);
        assertTrue(received.isEmpty());

        assertEquals(200, login(USER));
    }

    @Test
    public void textToOwnSessionIsSentAndReceived() {
        login(USER);
        helper.setTextMessage("你好", sendListener);
        idle();
        assertEquals(200, sendResults.get(0).errorCode);
        assertEquals("你好", ((ECTextMessageBody) received.get(0).getBody()).getMessage());
    }

    @Test
    public void voiceIsSentWithItsLengthThenReceivedAndDownloaded() throws IOException {
        login(USER);
        sendVoice();
        assertEquals(200, sendResults.get(0).errorCode);
        assertEquals(2, ((ECVoiceMessageBody) sent.get(0).getBody()).getDuration());
        assertEquals(200, downloadResults.get(0).errorCode);
        File local = new File(((ECVoiceMessageBody) downloaded.get(0).getBody()).getLocalUrl());
        assertEquals(new File(FileAccessor.getVoicePathName()), local.getParentFile());
        assertArrayEquals(amr(125), Files.readAllBytes(local.toPath()));
        // A returning voice reaches the download callback, not the receive one.
        assertTrue(received.isEmpty());
    }

    @Test
    public void voiceUnderOneSecondIsNotSent() throws IOException {
        login(USER);
        // 25 frames are 500 ms, and 25 × 20 / 1000 gives 0 seconds, under the one-second minimum
        // that triggers the toast.
        record(sendListener, 25);
        helper.endRecordVoice(sendListener);
        idle();
        assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void amplitudeIsReportedAndTimeoutSends() throws IOException {
        login(USER);
        record(sendListener, 125);
        // At 100 ms exactly one amplitude has been reported; the recording stops by itself only at
        // 60 s, so nothing is sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, amplitudes.size());
        assertTrue(sent.isEmpty());

        // Passing 60 s fires the recording timeout, and the helper sends the voice without any
        // endRecordVoice call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(200, sendResults.get(0).errorCode);
        assertEquals(2, ((ECVoiceMessageBody) sent.get(0).getBody()).getDuration());
    }

    @Test
    public void cancelSendsNothingAndFreesTheRecorder() throws IOException {
        login(USER);
        helper.beginRecordVocie(sendListener);
        // No file was written for this recording; the later sendVoice shows the recorder can be
        // used again.
        helper.cancelRecordVocie();
        idle();
        assertTrue(sent.isEmpty());

        sendVoice();
        assertEquals(1, sent.size());
    }

    @Test
    public void recordingThatFailsToStartLeavesTheRecorderFree() throws IOException {
        login(USER);
        // a file stands where the voice folder should be, so the recorder can't open its output
        File folder = new File(FileAccessor.getVoicePathName());
        folder.getParentFile().mkdirs();
        Files.write(folder.toPath(), new byte[0]);
        // This begin fails; the single amplitude seen afterwards comes only from the second
        // recording.
        helper.beginRecordVocie(sendListener);
        folder.delete();
        folder.mkdir();

        record(sendListener, 125);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, amplitudes.size());
        helper.endRecordVoice(sendListener);
        idle();
        assertEquals(1, sent.size());
    }

    @Test
    public void receivedVoicePlaysAndPlayerErrorGivesMinus999() throws IOException {
        login(USER);
        sendVoice();
        ECMessage voice = downloaded.get(0);
        DataSource source = DataSource.toDataSource(((ECVoiceMessageBody) voice.getBody()).getLocalUrl());
        // A 2500 ms length makes the shadow player complete after that much looper time.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2500, 0));
        helper.playVoiceMessageAutoDownload(voice.getMsgId(), false, playResults::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // At 2 s the 2.5 s voice is still playing; one more second passes its end and the 200
        // result arrives.
        assertTrue(playResults.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(200, playResults.get(0).errorCode);

        // Setting this source now throws, and -999 is reported at once, without idling the looper.
        ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        helper.playVoiceMessageAutoDownload(voice.getMsgId(), true, playResults::add);
        assertEquals(-999, playResults.get(1).errorCode);
    }

    @Test
    public void failedDownloadIsReportedAndPlayingRetriesIt() throws IOException {
        login(USER);
        record(sendListener, 125);
        // the service loses its copy before the receiving side downloads it
        helper.endRecordVoice((error, message) -> new File(
                URI.create(((ECVoiceMessageBody) message.getBody()).getRemoteUrl())).delete());
        // The send listener deletes the uploaded copy before the posted download runs, so that
        // download fails.
        idle();
        assertNotEquals(200, downloadResults.get(0).errorCode);
        ECMessage voice = downloaded.get(0);
        assertNull(((ECVoiceMessageBody) voice.getBody()).getLocalUrl());

        // Playing a message with no local file tries the download again, and the code of that
        // retry is what the play callback gets.
        helper.playVoiceMessageAutoDownload(voice.getMsgId(), false, playResults::add);
        idle();
        assertEquals(downloadResults.get(0).errorCode, playResults.get(0).errorCode);
        assertNull(((ECVoiceMessageBody) voice.getBody()).getLocalUrl());
    }

    @Test
    public void voiceTimeCountsFramesOfEachSize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(amr(60)); // 12.2 kbit/s: 1 + 31 bytes a frame
        for (int i = 0; i < 40; i++) { // 4.75 kbit/s: 1 + 12 bytes
            out.write(0x04);
            out.writeBytes(new byte[12]);
        }
        for (int i = 0; i < 10; i++) { // no data: the header byte alone
            out.write(0x7c);
        }
        File file = File.createTempFile("voice", ".amr");
        Files.write(file.toPath(), out.toByteArray());
        // 60 + 40 + 10 = 110 frames of 20 ms are 2200 ms, truncated to 2. The no-data frames count
        // as time too.
        assertEquals(2, FileAccessor.calculateVoiceTime(file.getAbsolutePath())); // 110 frames, 2.2 s
    }
}
