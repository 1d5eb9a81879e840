/*
 * Starts an action of a given ActionType with any number of untyped arguments.
 */
package app.callback;

import app.model.ActionType;

public interface ResultLauncher {
    void launch(ActionType actionType, Object... args);
}
