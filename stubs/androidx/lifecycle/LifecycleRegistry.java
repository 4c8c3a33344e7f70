package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for AndroidX's LifecycleRegistry: keeps the state the owner's callbacks move it to and
 * tells each event observer, bringing a late observer up to the current state when it is added.
 */
public final class LifecycleRegistry extends Lifecycle {
    private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
    private LifecycleOwner owner;
    private State state = State.INITIALIZED;

    @Override
    public State getCurrentState() {
        return state;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // Unlike AndroidX, adding the same observer again notifies it twice, and an observer that
        // is not a LifecycleEventObserver fails its cast.
        observers.add(observer);
        for (State reached = State.INITIALIZED; reached.compareTo(state) < 0 && state != State.DESTROYED; ) {
            Event event = Event.upFrom(reached);
            ((LifecycleEventObserver) observer).onStateChanged(owner, event);
            reached = event.getTargetState();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    public void handleLifecycleEvent(LifecycleOwner owner, Event event) {
        this.owner = owner;
        state = event.getTargetState();
        for (LifecycleObserver observer : observers) {
            ((LifecycleEventObserver) observer).onStateChanged(owner, event);
        }
    }
}
