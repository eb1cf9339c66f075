package com.talrator.mysdk.api.antiaddiction;

/**
 * Texts of the prompt shown to a minor entering the store.
 */
public class StorePromptDialogData {
    private final String title;
    private final String message;

    public StorePromptDialogData(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
