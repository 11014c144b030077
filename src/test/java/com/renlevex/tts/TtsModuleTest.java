/*
 * Tests TtsModule through UniHostExample with the PhoneTextToSpeech shadow, which answers a null
 * locale with not supported instead of throwing. The speech engine reports ready only when
 * runSystem calls its init listener with SUCCESS, so init options take effect then. Every engine
 * check reads the most recently created engine's shadow.
 */
package com.renlevex.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import uni.UNIcom.lightness.ruler.UniHostExample;
import uni.UNIcom.lightness.ruler.UniHostExample.PrintingCallback;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniHostExample.PhoneTextToSpeech.class)
public class TtsModuleTest {
    private final PrintingCallback callback = new PrintingCallback();
    private TtsModule module;

    @Before
    public void setUp() throws Exception {
        module = UniHostExample.create(TtsModule.class);
    }

    private Object call(String name, Object... args) throws Exception {
        return UniHostExample.call(module, name, Arrays.asList(args), callback);
    }

    /**
     * Fails with an exception if no engine was created yet; every caller first calls init.
     */
    private ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * runSystem(0) still makes one pass, firing the new engine's init listener once.
     */
    private void initReady(String options) throws Exception {
        call("init", JSON.parseObject(options));
        UniHostExample.runSystem(0);
    }

    @Test
    public void initAppliesTheOptionsOnceTheEngineIsReady() throws Exception {
        call("init", JSON.parseObject("{\"rate\":1.5,\"pitch\":0.8,\"language\":\"ENGLISH\",\"model\":\"QUEUE_ADD\"}"));
        // Nothing is reported before the engine is ready.
        assertTrue(callback.values.isEmpty());
        UniHostExample.runSystem(0);
        assertEquals(Arrays.asList("{\"msg\":0,\"status\":\"SUCCESS\"}"), callback.values);
        assertEquals(Locale.ENGLISH, engine().getCurrentLanguage());
        call("speak", "Hello");
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
    }

    @Test
    public void initReportsALanguageTheModuleDoesNotKnow() throws Exception {
        // create gave the engine only CHINA and ENGLISH; this checks the ERROR status handed to
        // the callback.
        initReady("{\"language\":\"FRENCH\"}");
        assertEquals(Arrays.asList("{\"msg\":\"设置语言失败\",\"status\":\"ERROR\"}"), callback.values);
    }

    @Test
    public void setChangesTheVoiceForWhatIsSpokenNext() throws Exception {
        initReady("{\"language\":\"ENGLISH\",\"model\":\"QUEUE_ADD\"}");
        call("set", JSON.parseObject("{\"language\":\"CHINA\",\"model\":\"QUEUE_FLUSH\"}"));
        call("speak", "你好");
        // Index 0 holds init's SUCCESS report, so index 1 is the next value handed back, an empty
        // object.
        assertEquals("{}", callback.values.get(1));
        assertEquals(Locale.CHINA, engine().getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
    }

    @Test
    public void speakHandsTheTextToAStartedEngine() throws Exception {
        // Without init no engine exists yet, so the module answers with an error object itself.
        JSONObject beforeInit = (JSONObject) call("speak", "你好");
        initReady("{}");
        JSONObject spoken = (JSONObject) call("speak", "你好");
        JSONObject empty = (JSONObject) call("speak", "");

        // Returned errors use the key "MSG", while init's callback report uses "msg".
        assertEquals("{\"MSG\":\"未初始化tts\",\"status\":\"ERROR\"}", beforeInit.toJSONString());
        assertEquals("{\"status\":\"SUCCESS\"}", spoken.toJSONString());
        assertEquals("你好", engine().getLastSpokenText());
        assertEquals("{\"MSG\":\"播放文本不能为空\",\"status\":\"ERROR\"}", empty.toJSONString());
    }

    @Test
    public void destroyShutsTheEngineDown() throws Exception {
        initReady("{}");
        call("destroy");
        assertTrue(engine().isShutdown());
        // After destroy, speak treats the module as uninitialized again.
        assertEquals("未初始化tts", ((JSONObject) call("speak", "你好")).getString("MSG"));
    }
}
