package com.lanrodex.dash.sdk;

public class Config {
    protected SDKConstants.Env _env;
    protected String _appId;
    protected String _appSecret;
    protected String _deviceId;
    protected String _deviceEmail;
    protected String _userAgent;

    /**
     * Leaves deviceEmail null.
     */
    public Config(SDKConstants.Env env, String appId, String appSecret, String deviceId, String userAgent) {
        this(env, appId, appSecret, deviceId, userAgent, null);
    }

    /**
     * userAgent is accepted but never stored, so _userAgent stays null and toString prints null
     * for it.
     */
    public Config(SDKConstants.Env env, String appId, String appSecret, String deviceId, String userAgent, String deviceEmail) {
        this._env = env;
        this._appId = appId;
        this._appSecret = appSecret;
        this._deviceId = deviceId;
        this._deviceEmail = deviceEmail;
        // TODO: how to set user-agent should we create a seprate 'deviceDetails'?
        // the reason is that imagine adding all specs of the device, the config's c'tor will have so many params
    }

    @Override
    public String toString() {
        // Leaves out _appSecret.
        return "env=" + _env + ", appId=" + _appId + ", deviceId=" + _deviceId + ", userAgent=" + _userAgent + ", deviceEmail=" + _deviceEmail;
    }

}
