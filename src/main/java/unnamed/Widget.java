package unnamed;

/**
 * Base class for widgets with a label and an underlying model.
 */
public abstract class Widget {
   /** Text label */
   public String label;
   public boolean visible = false;
   /** Underlying model */
   private ContactInfo model;

   public void initModel() {
      // The model gets a reference to this widget. getModel returns null until initModel has been
      // called.
      model = new ContactInfo(this);
   }

   public ContactInfo getModel() {
      return model;
   }

   public Widget(String label) {
      this.label = label;
   }

   /**
    * Return the recommended height of this widget.
    * 
    * @return
    */
   public abstract int getPreferredHeight();
}
