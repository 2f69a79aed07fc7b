/*
 * Moves the dialog progress bar forward once per second while ChatController reports audio
 * playing. It counts elapsed seconds and scales them onto the bar maximum using a ×10 fixed-point
 * ratio. The scaling is worked out on the first loop pass, and the bar is finished when the count
 * reaches the audio length.
 */
package unnamed;

/**
 * Tracks playback progress and updates the progress bar.
 */

public class PlaybackProgressThread extends Thread{
    private int elapsedSeconds;
    private int progressScale;
    private boolean reversed;
    private int inverseScale;
    private final ChatController chat;
    private boolean calibrated;
    
    public PlaybackProgressThread(ChatController chatController){
        this.chat=chatController;
        this.calibrated=false;
        this.reversed=false;
        this.progressScale=0;
        this.inverseScale=0;
        this.elapsedSeconds=0;
    }
    
    /**
     * Audio longer than the bar sets reversed and divides seconds by the ratio: length 300 and max
     * 100 give progressScale 30, so 60 s shows 20. Otherwise seconds are multiplied: length 50 and
     * max 100 give inverseScale 20, so 10 s shows 20.
     */
    private void calibrate(){
        if(ChatController.getAudioLength(chat)>chat.app.getDialogScreen().getProgressMax()){
            this.reversed=true;
        }
        if(this.reversed){
            this.progressScale=((ChatController.getAudioLength(chat)*10)/chat.app.getDialogScreen().getProgressMax());
        }else{
            this.inverseScale=((chat.app.getDialogScreen().getProgressMax()*10)/ChatController.getAudioLength(chat));
        }
    }
    
    private void updateProgress(){
        if(chat.app.getDialogScreen()!=null){
            // Equality is exact, so finishProgress runs only on the tick whose count matches the
            // length.
            if(elapsedSeconds==ChatController.getAudioLength(chat)){
                chat.app.getDialogScreen().finishProgress();                    
            }else{
                if(reversed){
                    int newValue=((elapsedSeconds*10)/progressScale);
                    chat.app.getDialogScreen().setProgress(newValue);
                }else{
                    int newValue=((elapsedSeconds*inverseScale)/10);
                    chat.app.getDialogScreen().setProgress(newValue);
                }
            }
        }
    }
    
    public void run(){
        while(ChatController.isPlayingAudio(chat)){
            if(!calibrated){
                this.calibrate();
                calibrated=true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // do nothing
            }
            elapsedSeconds+=1;
            this.updateProgress();
        }
    }
}
