/*
 * Base for interactors that hold params and a callback and let subclasses react to init, restart
 * and stop. Both init and restart store the new params before calling their hook, so getParams
 * already returns them inside onInit or onRestart. The callback is set separately and stays null
 * until setCallback is called.
 */
package com.evmetor.interactor;

public abstract class ObserverInteractor<Params, Callback extends ObserverInteractor.ObserverCallback> {

    public Callback callback;
    public Params params;

    public final Callback getCallback() {
        return callback;
    }

    public Params getParams(){
        return params;
    }

    public final void init(Params params) {
        this.params = params;
        onInit(params);
    }

    public final void restart(Params params) {
        this.params = params;
        onRestart(params);
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract void onInit(Params params);

    public abstract void onRestart(Params params);

    public abstract void stop();

    public interface ObserverCallback {
    }
}
