package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * State of a loading operation.
 */
public interface State {
}
