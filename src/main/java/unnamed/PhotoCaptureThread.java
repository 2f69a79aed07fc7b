/*
 * Takes one test snapshot on a background thread to tell the user the expected photo size. On a
 * media or permission error it shows a confirm dialog that returns to returnScreen. Success and
 * failure both end by releasing the owner's camera player.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

class PhotoCaptureThread extends Thread {

   private final SettingsPage returnScreen;
   private final SettingsPage owner;

   PhotoCaptureThread(SettingsPage owner, SettingsPage returnScreen) {
      this.owner = owner;
      this.returnScreen = returnScreen;
   }

   public void run() {
      String resolution = this.owner.getSelectedResolution();
      // An empty selection means the default snapshot encoding; null is passed to getSnapshot as
      // is.
      if(resolution != null && resolution.equals("")) {
         resolution = "encoding=" + MediaPlayerHelper.getSnapshotEncoding();
      }

      try {
         // The size is measured from the byte length of a real snapshot.
         String sizeKb = TextUtils.formatDecimal(this.owner.videoControl.getSnapshot(resolution).length);
         this.owner.app.showMessageDialog(new StringBuffer().append("La taille des photos sera d\u2019environ ").append(sizeKb).append(" Ko.").toString(), false, false);
      } catch (MediaException e) {
         this.owner.app.showConfirm(40, null, "D\u00e9sol\u00e9. Une erreur s\u2019est produite lorsque vous avez pris la photo. Il est possible que la r\u00e9solution configur\u00e9e ne soit pas prise en charge. Veuillez v\u00e9rifier les param\u00e8tres de votre appareil photo.", this.returnScreen);
         return;
      } catch (SecurityException e) {
         this.owner.app.showConfirm(40, null, "Talkwave n\u2019a pas \u00e9t\u00e9 autoris\u00e9 \u00e0 prendre une photo.", this.returnScreen);
         return;
      } finally {
         if(this.owner.cameraPlayer != null) {
            this.owner.cameraPlayer.close();
         }

         this.owner.cameraPlayer = null;
         this.owner.videoControl = null;
      }

   }
}
