/*
 * Wraps Android TextToSpeech as a uni-app module. init builds a new engine, shutting down any
 * previous one, and once the engine reports ready it applies the options and reports status to the
 * callback. set stores rate, pitch, language and queue mode in fields, and setSpeech pushes them
 * to the engine. speak queues text using the stored mode, and destroy stops and releases the
 * engine.
 */
package com.renlevex.tts;

import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;

public class TtsModule extends UniModule {

    public static final int SPEECH_SUCCESS = 0;
    public static final int SPEECH_ERROR = -1 ;

    private TextToSpeech speech = null;
    /**
     * Defaults until set overrides them; the language is a name understood by getLocal, and the
     * model chooses flush or add in speak.
     */
    private float SPEECH_RATE=1.0f;
    private float SPEECH_PITCH=1.0f;
    private String SPEECH_LANGUAGE="CHINA";
    private String SPEECH_MODEL="QUEUE_FLUSH";
    String TAG  = TtsModule.class.getSimpleName();


    @JSMethod(uiThread = false)
    public JSONObject init(){
        return handleInit(null, null);
    }

    @JSMethod(uiThread = false)
    public JSONObject init(JSONObject options){
        return handleInit(options, null);
    }

    @JSMethod(uiThread = false)
    public JSONObject init(JSONObject options, UniJSCallback callback){
        return handleInit(options, callback);
    }

    private JSONObject handleInit(JSONObject options, UniJSCallback callback){
        JSONObject result = new JSONObject();
        // Releases any earlier engine so repeated init calls do not leave one running.
        destroy();
        // The listener runs once the engine has started, normally after handleInit has returned,
        // so the returned object is usually still empty and the callback carries the status.
        this.speech = new TextToSpeech(mUniSDKInstance.getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                try {
                    if(options !=null ){
                        set(options);
                        setSpeech();
                    }
                    result.put("status", status == TextToSpeech.SUCCESS ? "SUCCESS" : "ERROR");
                    // msg is the raw status code; for example, 0 on success.
                    result.put("msg", status);
                } catch (Exception e) {
                    result.put("status", "ERROR");
                    result.put("msg", e.getMessage());
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        });

        this.speech.speak("",TextToSpeech.QUEUE_FLUSH,null);
        return result;
    }



    @JSMethod(uiThread=false)
    public JSONObject set(JSONObject options){
         return handleSet(options, null);
    }

    @JSMethod(uiThread=false)
    public JSONObject set(JSONObject options, UniJSCallback callback){
        return handleSet(options, callback);
    }

    @JSMethod(uiThread=false)
    private JSONObject handleSet(JSONObject options, UniJSCallback callback){
        JSONObject result = new JSONObject();

        if(options != null){
            // Only keys that are present change; values are parsed from their string form, so rate
            // "1.5" becomes 1.5f, and a non-number throws out of this method.
            if(options.get("rate")!=null) this.SPEECH_RATE= Float.parseFloat(options.get("rate").toString());
            if(options.get("pitch")!=null) this.SPEECH_PITCH= Float.parseFloat(options.get("pitch").toString());
            if(options.get("language")!=null) this.SPEECH_LANGUAGE= options.get("language").toString();
            if(options.get("model")!=null) this.SPEECH_MODEL= options.get("model").toString();
        }

        try {
            // Pushes all stored settings, not just the changed ones. Before init the engine is
            // null and the resulting exception is reported as ERROR; on success the result has no
            // keys.
            setSpeech();
        } catch (Exception e) {
            result.put("status", "ERROR");
            result.put("msg", e.getMessage());
            e.printStackTrace();
        }

        if (callback != null) {
            callback.invoke(result);
        }
        return result;

    }

    @JSMethod(uiThread=false)
    public JSONObject speak(String text){
        JSONObject object = new JSONObject();
        if (text.isEmpty()) {
            object.put("status", "ERROR");
            object.put("MSG", "播放文本不能为空");
            return object;
        }
        if (this.speech == null) {
            object.put("status", "ERROR");
            object.put("MSG", "未初始化tts");
            return object;
        }
        // Any model other than "QUEUE_FLUSH" appends to the queue instead of cutting off the
        // current speech.
        this.speech.speak(text, this.SPEECH_MODEL.equals("QUEUE_FLUSH") ? TextToSpeech.QUEUE_FLUSH:TextToSpeech.QUEUE_ADD,null);
        object.put("status", "SUCCESS");
        return object;
    }

    private void setSpeech() throws Exception {
        // Stops at the first failing setting, so a rejected rate leaves pitch and language
        // unchanged.
        int rateState = this.speech.setSpeechRate(this.SPEECH_RATE);
        if(rateState == TextToSpeech.ERROR){
            throw new Exception("设置语速失败");
        }
        int pitchState = speech.setPitch(this.SPEECH_PITCH);
        if(pitchState==TextToSpeech.ERROR){
            throw new Exception("设置音调失败");
        }
        int languageState =speech.setLanguage(getLocal(this.SPEECH_LANGUAGE));
        // Only missing data or an unsupported language counts as failure; other availability codes
        // pass.
        if(languageState==TextToSpeech.LANG_MISSING_DATA|| languageState==TextToSpeech.LANG_NOT_SUPPORTED){
            throw new Exception("设置语言失败");
        }
    }

    private Locale getLocal(String local){
        switch (local) {
            case "CHINA":
                return Locale.CHINA;
            case "ENGLISH":
                return Locale.ENGLISH;
            // Any other name yields null, which is passed on to setLanguage.
            default:
                return null;
        }
    }

    @JSMethod(uiThread=false)
    public void destroy(){
        if (speech != null) {
            this.speech.stop();
            this.speech.shutdown();
            // Cleared so that speak reports "not initialized" until init runs again.
            speech = null;
        }
    }
}
