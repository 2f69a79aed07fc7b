/*
 * Worker that scales the controller's photo to the screen width less 22 pixels, stores the result
 * back, then closes the controller and pops the view.
 */
package unnamed;

class ThumbnailRenderThread extends Thread {
  private final ChatController owner;
  
  ThumbnailRenderThread(ChatController controller) {
    this.owner = controller;
  }
  
  public void run() {
    int width = this.owner.getScreenWidth() - 5 - 1 - 16;
    // Height keeps the aspect ratio in integer math: a 640x480 photo scaled to width 218 becomes
    // 163 high.
    int height = width * ChatController.getPhotoImage(this.owner).getHeight() / ChatController.getPhotoImage(this.owner).getWidth();
    ChatController.setPhotoImage(this.owner, TextUtils.scaleImage(ChatController.getPhotoImage(this.owner), width, height, false));
    this.owner.close();
    this.owner.app.popView();
  }
}
