package app.ui.main.dialogs;

/**
 * One recorded dialog in the list: the view id its row gets, the WAV file's name in the records
 * folder and its length in milliseconds.
 */
public final class DialogDataModel {
    public final int randomId;
    public final String fileName;
    public final int duration;

    public DialogDataModel(int randomId, String fileName, int duration) {
        this.randomId = randomId;
        this.fileName = fileName;
        this.duration = duration;
    }
}
