package com.talrator.mysdk.core.events;

/**
 * Posted on the EventBus once per process, when the main activity first resumes.
 */
public class GameStartedEvent {
}
