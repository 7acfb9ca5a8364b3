package components;

import inject.ProviderHandler;
import inject.ValueProvider;

/** Provider whose delegate is set once, later (kind 20); the handler is then told of it. */
public class LateProvider {
    public static final ValueProvider EMPTY = () -> null;

    public ProviderHandler handler;
    /**
     * Starts as EMPTY, meaning unset; a second set by kind 20 throws IllegalStateException.
     */
    public ValueProvider delegate = EMPTY;

    public LateProvider(ProviderHandler handler) {
        this.handler = handler;
    }
}
