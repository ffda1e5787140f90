package com.pridalio.android.gamebase.unityplugin.communicator.message;

/**
 * A call from Unity, parsed from its JSON text; the keys are these field names. jsonData is either
 * a JSON object text or a raw value such as a provider name or a language code.
 */
public class UnityMessage {
    public String scheme;
    public int handle;
    public String gameObjectName;
    public String responseMethodName;
    public String jsonData;
}
