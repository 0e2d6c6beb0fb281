/*
 * Splits a setup JSON's "initActions" and "otherActions" according to which visitor and account
 * data Pendo already holds, creates and invokes a SetupAction for each, and listens on the command
 * event bus for the commands they answer with. Init commands are gathered until one has arrived
 * per init action and the ready subject has emitted true; they are then merged into one JSONObject
 * and dispatched once as init data. Each other action gets its own subscription keyed by
 * "otherSetupAction" plus its index, and its command is dispatched on its own. initialize must run
 * before splitActions, because it creates the lists that splitActions fills and indexes.
 */
package sdk.pendo.io.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pendo.io.Pendo;
import sdk.pendo.io.actions.PendoCommand;
import sdk.pendo.io.actions.PendoCommandsEventBus;
import sdk.pendo.io.logging.InsertLogger;
import sdk.pendo.io.observer.LambdaMaybeObserver;
import sdk.pendo.io.observer.LambdaSubscriber;

/**
 * Class to dispatch the setup commands, awaiting the data if required
 */
public final class SetupActionManager {

    /**
     * Filled by splitActions in array order, so position i holds the action built from element i.
     */
    public ArrayList<SetupAction> initSetupActions;
    public ArrayList<SetupAction> otherSetupActions;
    /**
     * splitActions emits true only when there are no init actions; reset sets it back to false.
     */
    public BehaviorSubject<Boolean> setupComplete;
    /**
     * runInitCommands holds back its dispatch until this emits true.
     */
    public BehaviorSubject<Boolean> ready;
    public static volatile SetupActionManager instance;
    /**
     * Static, so every instance shares it; it starts false and reset does not clear it.
     */
    public static BehaviorSubject<Boolean> otherActionsDone = BehaviorSubject.createDefault(false);
    public static BehaviorSubject<Boolean> initActionsDone = BehaviorSubject.createDefault(false);

    public SetupActionManager() {
        setupComplete = BehaviorSubject.createDefault(false);
        ready = BehaviorSubject.createDefault(false);
    }

    public static synchronized SetupActionManager getInstance() {
        if (instance == null) {
            instance = new SetupActionManager();
        }
        return instance;
    }

    /**
     * Matches on the whole serialized element, keys and values alike, so key "visitorId" also
     * drops {"x":"visitorId"}. A null or empty input gives an empty new array, and every element
     * must be a JSON object.
     */
    public final JsonArray excludeContaining(JsonArray array, String key) {
        JsonArray newArray = new JsonArray();
        if (array !=null) {
            if (array.size() > 0) {
                JsonElement jsonElement;
                for (int i=0; i < array.size(); i++) {
                    jsonElement = array.get(i).getAsJsonObject();
                    if(!jsonElement.toString().contains(key)){
                        newArray.add(jsonElement);
                    }
                }
            }
        }
        return newArray;
    }

    public Observable<Boolean> getInitActionsDone() {
        return initActionsDone;
    }

    public synchronized void initialize(JsonObject jsonObject) {
        initSetupActions = new ArrayList<>();
        otherSetupActions = new ArrayList<>();
        splitActions(jsonObject);
    }

    public void setInitActionsDone(boolean initActionsDone) {
        SetupActionManager.initActionsDone.onNext(initActionsDone);
    }

    /**
     * If there are three init actions, this emits a list once three commands addressed to
     * "initSetupAction" have arrived, then completes. splitActions only calls it with a non-empty
     * array, since buffer needs a positive count.
     */
    public final Maybe awaitInitCommands(JsonArray initCommands)  {
        return PendoCommandsEventBus.getInstance().getCommandEventBus()
                .filter(new Predicate<PendoCommand>() {
                    @Override
                    public boolean test(PendoCommand pendoCommand) throws Exception {
                        if(pendoCommand !=null && pendoCommand.getDestinationId() !=null) {
                            return pendoCommand.getDestinationId().equals("initSetupAction");
                        }
                        return false;
                    }
                }).buffer(initCommands.size()).firstElement();
    }

    public BehaviorSubject<Boolean> getSetupComplete() {
        return setupComplete;
    }

    public void setReady(boolean ready) {
        this.ready.onNext(ready);
    }

    public BehaviorSubject<Boolean> getReady() {
        return ready;
    }

    /**
     * Each command contributes its first parameter; when two share a name, put makes the later
     * value replace the earlier. An empty list gives {}.
     */
    public final JSONObject commandsToJson(List<PendoCommand> pendoCommands) {
        JSONObject json = new JSONObject();
        for (PendoCommand pendoCommand : pendoCommands) {
            json = addParameter(pendoCommand, json);
        }
        return json;
    }

    public void setOtherActionsDone(boolean otherActionsDone) {
        SetupActionManager.otherActionsDone.onNext(otherActionsDone);
    }

    public Observable<Boolean> getOtherActionsDone() {
        return otherActionsDone;
    }

    /**
     * Only the first parameter is used. userAttr, accountAttr and deviceInfo carry JSON text and
     * are nested as objects, e.g. value {"age":3} becomes {"userAttr":{"age":3}}; other names are
     * stored as strings. If the text fails to parse, the error is logged and the key is left out.
     */
    public final JSONObject addParameter(PendoCommand pendoCommand, JSONObject json) {
        JSONObject jsonData = json;

        if (jsonData == null ) {
            jsonData = new JSONObject();
        }

        PendoCommandsEventBus.Parameter parameter = null;
        if(pendoCommand !=null && pendoCommand.getParameters() !=null && pendoCommand.getParameters().size() > 0) {
            parameter = (PendoCommandsEventBus.Parameter) pendoCommand.getParameters().get(0);
        }

        if(parameter !=null){
            try {
                String parameterName = parameter.getParameterName();
                JSONObject parameterValue = null;
                if (parameterName.equals("userAttr") || parameterName.equals("accountAttr")
                        || parameterName.equals("deviceInfo")) {
                    parameterValue = new JSONObject(parameter.getParameterValue());
                }
                jsonData.put(parameter.getParameterName(), (parameterValue == null) ? parameter.getParameterValue() : parameterValue);
            } catch (JSONException e) {
                InsertLogger.e(e, e.getMessage());
            }
        }

        return jsonData;
    }

    /**
     * Only setupComplete and the two lists are touched; ready and the static done flags keep their
     * values.
     */
    public synchronized void reset() {
        setupComplete.onNext(false);
        if(initSetupActions != null){
            initSetupActions.clear();
        }
        if(otherSetupActions != null) {
            otherSetupActions.clear();
        }
    }

    /**
     * The index must match the one the SetupAction for this position is built with, since the
     * destination is "otherSetupAction" plus index. Each call adds a subscription that stays
     * active, so calling twice for one index dispatches each matching command twice.
     */
    public final void subscribeOtherAction(final int index) {

        PendoCommandsEventBus.getInstance().getCommandEventBus()
                .filter(new Predicate<PendoCommand>() {
                    @Override
                    public boolean test(PendoCommand pendoCommand) throws Exception {
                        if(pendoCommand !=null && pendoCommand.getDestinationId() !=null) {
                            return pendoCommand.getDestinationId().equals("otherSetupAction"+ index);
                        }
                        return false;
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(LambdaSubscriber.create(new Consumer<PendoCommand>() {
                    @Override
                    public void accept(final PendoCommand c) {
                        sendData(addParameter(c, new JSONObject()), false);
                    }
                }));
    }

    /**
     * Only the first element containing key is moved, to the end of to. Removal waits until after
     * the loop so the iteration indexes stay valid. E.g. from [A, B(userAttr), C(userAttr)] leaves
     * from [A, C].
     */
    public final void moveMatching(JsonArray to, JsonArray from, String key) {
        if(from != null) {
            if(from.size() > 0) {
                int index = -1;
                JsonElement jsonElement;
                for(int i=0; i < from.size(); i++){
                    jsonElement = from.get(i).getAsJsonObject();
                    if(jsonElement.toString().contains(key)){
                        index = i;
                        to.add(jsonElement);
                        break;
                    }
                }
                if(index !=-1){
                    from.remove(index);
                }
            }
        }
    }

    /**
     * Null data is skipped, and dispatch errors are logged here rather than thrown, so the Rx
     * callbacks that call this do not fail.
     */
    public final void sendData(JSONObject data, boolean initAction) {
        if (data != null) {
            try {
                SetupDataDispatcher.getInstance().dispatch(data, initAction, false, false);
            } catch (Exception e) {
                InsertLogger.e(e, e.getMessage());
            }
        }
    }

    /**
     * zip emits only after both the command batch and the first true ready have arrived; the ready
     * value is ignored. Because both sources are Maybes, this dispatches at most once.
     */
    public final void runInitCommands(final JsonArray initActions) {
        Maybe.zip(awaitInitCommands(initActions), awaitReady(),
                new BiFunction<List<PendoCommand>, Boolean, JSONObject>() {
                    @Override
                    public JSONObject apply(List<PendoCommand> pcs, Boolean readyEvent) throws Exception {
                        return commandsToJson(pcs);
                    }
                }).observeOn(Schedulers.io())
                .subscribe(LambdaMaybeObserver.create(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject data) {
                        sendData(data, true);
                    }
                }));
    }

    /**
     * Known data promotes its matching other action to an init action. A missing visitor or
     * account id removes every action that mentions it.
     */
    public final synchronized void splitActions(JsonObject json) {

        JsonArray otherActions = (JsonArray) json.get("otherActions");
        JsonArray initActions = (JsonArray) json.get("initActions");

        if (Pendo.getUserData() != null) {
            moveMatching(initActions, otherActions, "userAttr");
        }
        if (Pendo.getAccountData() != null) {
            moveMatching(initActions, otherActions, "accountAttr");
        }
        if (Pendo.getVisitorId() != null) {
            moveMatching(initActions, otherActions, "visitorId");
        } else {
            // excludeContaining returns a new array, so from here otherActions no longer refers to
            // the one inside json.
            otherActions = excludeContaining(otherActions, "visitorId");
        }
        if (Pendo.getAccountId() != null) {
            moveMatching(initActions, otherActions, "accountId");
        } else {
            otherActions = excludeContaining(otherActions, "accountId");
        }


        if (initActions == null || initActions.getAsJsonArray() == null || initActions.getAsJsonArray().size() <= 0) {
            setupComplete.onNext(true);
        }

        // runInitCommands subscribes before any init action is invoked, so the listener is in
        // place first.
        if (initActions != null && initActions.getAsJsonArray() != null && initActions.getAsJsonArray().size() > 0) {
            runInitCommands(initActions);

            for (int i=0; i < initActions.size(); i++) {
                initSetupActions.add(new SetupAction((JsonObject)initActions.get(i),true));
                // get(i) relies on the list having started empty, which initialize guarantees.
                initSetupActions.get(i).invoke();
            }
        }

        if (otherActions != null && otherActions.getAsJsonArray() != null && otherActions.getAsJsonArray().size() > 0) {

            // i counts positions after exclusions, so subscription and action share the same
            // index.
            for (int i=0; i < otherActions.size(); i++) {
                subscribeOtherAction(i);
                otherSetupActions.add(new SetupAction((JsonObject)otherActions.get(i), false, i));
                otherSetupActions.get(i).invoke();
            }
        }
    }

    /**
     * ready is a BehaviorSubject, so if it already holds true this emits at once.
     */
    public final Maybe awaitReady() {
        return getReady().filter(new Predicate<Boolean>() {
            @Override
            public boolean test(Boolean ready) throws Exception {
                return ready;
            }
        }).firstElement();
    }

}
