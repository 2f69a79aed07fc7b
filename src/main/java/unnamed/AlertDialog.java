package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Simulation multiligne des Alert en spécifiant une zone d'affichage limitée. Si le texte est trop long, le texte sera scrollable.
public class AlertDialog extends FormItem
{

	public AlertDialog(final boolean center, final int x, final int y, final BaseScreen parent, final int padding, final int spacing, Font font, final String mainMsg, final Image image, final boolean showList, final boolean secondaryMsg, final ImageTextItem secondaryMsgImage, boolean spinningWheel, final String imgLabel)
	{
		// Wraps the single message and image into one-element arrays so every path goes through
		// the array constructor.
		this(center, x, y, parent, padding, spacing, font, new String[] {mainMsg}, new Image[] {image}, showList, secondaryMsg, secondaryMsgImage, spinningWheel, imgLabel);
	}
	
	
	// Constructeur
	public AlertDialog(final boolean center, final int x, final int y, final BaseScreen parent, final int padding, final int spacing, Font font, final String[] mainMsg, final Image[] image, final ImageTextItem secondaryMsgImage, final boolean spinningWheel, final  String spinnerLabel)
	{
		// Array messages always get list mode and centred stacking.
		this(center, x, y, parent, padding, spacing, font, mainMsg, image, true, true, secondaryMsgImage, spinningWheel, spinnerLabel);
	}


	// Constructeur
	private AlertDialog(final boolean center, final int x, final int y, final BaseScreen parent, final int padding, final int spacing, Font font, final String[] mainMsg, final Image[] image, final boolean showList, final boolean centerStack, final ImageTextItem secondaryMsgImage, boolean spinningWheel, final String spinnerLabel)
	{
		super(0, 68, x, y, 0, 0, parent);

		mode = ALERT_ITEM;

		// Ancrage centré du texte
		if (center)
			super.x = 65;

		// Détermine la coordonnée X médiane de l'alert
		kind = owner.getCanvasWidth() / 2;
		// La longueur de la zone d'affichage
		visibleLength = padding;
		totalLength = visibleLength;
		updateVisibleLength();

		// Police utilisée
		if (font != null)
			this.font = font;
		else
			this.font = MediaPlayerHelper.defaultFont;

		// La valeur de l'interligne
		lineSpacing = MediaPlayerHelper.getFontSpan(this.font);
		itemTextHeight = this.font.getHeight();

		// Image à afficher
		this.images = image;

		this.showList = showList;

		secondary = secondaryMsgImage;

		int nbImages = 1;

		this.spinningWheel = spinningWheel;

		// With the spinner, the wait icon is handed over as is with an image count of 6; otherwise
		// a copy scaled with 6 is used with a count of 1.
		if (this.spinningWheel)
		{
			spinnerIcon = owner.getMediaHelper().getWaitIcon();
			nbImages = 6;
		}

		else
			spinnerIcon = MediaPlayerHelper.scaleImage(owner.getMediaHelper().getWaitIcon(), 6);

		// Dimension de l'image de l'input spinner
		int width = 3;
		int height = 3;
		String lab = spinnerLabel;
		if (lab == null)
		{
			lab = "Talkora";
		}

		// Built before setItems because layout and the paint offsets read
		// spinner.getPreferredHeight().
		spinner = new AnimatedImageItem(5, 20, width, height, 0, 0, parentScreen, spinnerIcon, nbImages, false, 250, lab, this.font);

		// Teste s'il y a des éléments à l'intérieur
		setItems(mainMsg);
	}


	// Constructeur en mode barre de progression
	public AlertDialog(final BaseScreen parent, final int padding, final int spacing, Font font, final Gauge gauge, boolean spinningWheel, final String spinnerLabel, final String progressMessage)
	{
		// The empty message still yields one entry with no image, so the list is never null in
		// this mode.
		this(false, 0, 0, parent, padding, spacing, font, "", null, false, true, null, spinningWheel, spinnerLabel);

		// Set after the delegated constructor, which laid out as an alert; updateContentHeight below
		// recomputes with the progress formula.
		mode = PROGRESS_ITEM;
		progressBar = gauge;

		// Hauteur du message de progression
		int msgHeight = 0;
		if (progressMessage != null)
		{
			progressMsg = TextUtils.wrapText(progressMessage, this.font, visibleLength - 4, visibleLength - 4, true);
			// Four extra pixels separate the message from the bar; e.g. 3 lines of 12 px give 40.
			msgHeight = progressMsg.length * this.font.getHeight() + 4;
		}

		// Centrage vertical du message et de la barre
		int totalHeight = progressBar.getPreferredHeight() + msgHeight;
		// Centres message and bar below the spinner; e.g. content 300, spinner 20, block 60 gives
		// 20 + 139 - 30 = 129.
		topMargin = spinner.getPreferredHeight() + (parentScreen.getContentHeight() - spinner.getPreferredHeight() - 1) / 2 - totalHeight / 2;
		// Never lets the block start above the line drawn under the spinner.
		if (topMargin < spinner.getPreferredHeight() + 1)
			topMargin = spinner.getPreferredHeight() + 1;

		// Centrage horizontal de la barre
		int dx = (parentScreen.getScreenWidth() - progressBar.getContentWidth() - progressBar.getHeight() - progressBar.getWidth()) / 2;
		// Initial position only; paintText sets the bar's top again on every paint.
		progressBar.setIndex(progressBar.getIndex() + topMargin + msgHeight);
		progressBar.setLeft(progressBar.getLeft() + dx);

		updateContentHeight();
	}


	// Définit les messages à afficher
	public void setItems(final String[] mainMsg)
	{
		// Reset first so layout and paint never index past a shorter new list.
		selectedIndex = 0;

		buildItems(mainMsg);

		boolean hasItems = false;
		if (items != null && items.size() > 0)
			hasItems = true;

		layout(hasItems, 0);
	}


	//Agencement de l'item
	private void layout(boolean hasItems, int _selectedIndex)
	{
		// Image
		if (hasItems)
			measureImage(_selectedIndex);
		
		secondaryHeight = 0;

		// Zone de saisie
		if (secondary != null)
			secondaryHeight = secondary.getPreferredHeight();

		// Détermine la hauteur du texte de l'item sélectionné
		if (hasItems)
			measureText(_selectedIndex);

		// Teste s'il y a des éléments à l'intérieur
		if (items != null)
		{
			// Room left under the spinner line and the secondary field.
			int h =  parentScreen.getContentHeight() - spinner.getPreferredHeight() - 1 - secondaryHeight;
			// A local, distinct from the contentHeight field set by updateContentHeight.
			int contentHeight = imgHeight + imgMargin + textHeight + marginLeft + marginTop + LINE_WIDTH * 2;
				
			// Recentre alert dans la zone d'affichage
			if (contentHeight < h)
				topMargin = (h - contentHeight) / 2 - 1;
		}
			
		bottomY = parentScreen.getContentHeight();
		
		// Met à jour la hauteur
		updateContentHeight();
	}



	// Détermine la hauteur du texte de l'item sélectionné
	private void measureText(int _selectedIndex)
	{
		final String[] chaine;
		chaine = ((ResourceEntry)items.elementAt(_selectedIndex)).values;

		if (chaine != null)
		{
			textHeight = chaine.length * itemTextHeight;

			if (showList)
			{
				int bottom2 = imgHeight + 2 * LINE_WIDTH;
				if (chaine.length > 0)
					bottom2 += (textHeight + imgMargin);
			}
		}
	}



	// Détermine hauteur et marge de l'image
	private void measureImage(int _selectedIndex)
	{
		final ResourceEntry value = (ResourceEntry)items.elementAt(_selectedIndex);
		if (value.image!= null)
		{
			imgHeight = value.image.getHeight();
			// The image gets a 4 px gap; without one, no gap is added.
			imgMargin =  2 * LINE_WIDTH;
		}
		
		else
		{
			imgHeight = 0;
			imgMargin = 0;
		}
	}


	// Construction de la table des items
	private void buildItems(final String[] primaryMessage)
	{
		// Découpage de primaryMessage s'il n'est pas vide
		if (primaryMessage != null && primaryMessage.length > 0)
		{
			items = new Vector();

			for (int i = 0; i < primaryMessage.length; ++i)
			{
				// Null messages are skipped, so entry positions can differ from message positions.
				if (primaryMessage[i] != null)
				{
					// Suppression des espaces avant et après
					primaryMessage[i] = primaryMessage[i].trim();

					// Traitement des marges
					final String[] chaine;
					chaine = TextUtils.wrapText(primaryMessage[i], font, visibleLength - 4, visibleLength - 4, true);

					// Enregistrement dans le vecteur
					items.addElement(new ResourceEntry(this, primaryMessage[i], chaine, null));
				}
			}
		}
		
		else 
		{
			items = null;
		}

		if (images != null && images.length > 0)
		{
			if (items == null)
				items = new Vector();

			// Images are matched to entries by message position; this expects every message
			// non-null and at least as many images as messages.
			for (int i = 0; i < primaryMessage.length; ++i)
			{
				final ResourceEntry value = (ResourceEntry)items.elementAt(i);
				value.image = images[i];
			}
		}
	}


	// Traitement des évènements - ne permet pas la sélection
	public boolean isFocusable()
	{
		return false;
	}


	// Arrête le défilement et le timer
	public synchronized void reset(boolean killTimer)
	{
		// isClosed exposes this flag so the scrolling task can leave its loop.
		isAlertClosed = true;

		if (scrollThread != null)
		{
			scrollStarted = false;
			inscroll = false;
			scrollThread = null;
		}
		
		// With killTimer false the spinner keeps running and a pending restart is kept; the popup
		// timer is stopped either way.
		if (killTimer)
			restartInprogress = false;

		if (spinner != null && killTimer)
			spinner.stop();

		// Arrête l'éventuel timer
		stopTimer();
	}


	// Défilement manuel
	public boolean handleKey(int keyCode, int gameAction)
	{
		// Keys 2 and 8 return false even when the device maps them to UP and DOWN.
		if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
		{
			if (!showList)
			{
				// The scroll offset is zero or negative; UP moves it
				// back towards zero by at most one line, e.g. -30 becomes -18 with a 12 px font,
				// and -5 becomes 0.
				int des = -scrollOffset;
				if (des > 0)
				{
					int step = font.getHeight();

					if (step > des)
						step = des;

					scrollOffset += step;
					return true;
				}
			}
		}
		
		else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
		{
			// Overflow of the content below the visible bottom; DOWN scrolls by at most that much.
			int des = contentHeight + scrollOffset - (bottomY - spinner.getPreferredHeight() - 1);

			// Manual scrolling only applies when the list is not auto-scrolled.
			if (!showList && des > 0)
			{
				int step = font.getHeight();

				if (step > des)
					step = des;

				scrollOffset -= step;
				return true;
			}
		}

		return false;
	}


	// Redessine l'élément
	public void paint(Graphics g)
	{
		g.setFont(font);
		
		contentBottom = parentScreen.getScreenHeight() - parentScreen.getSoftkeyHeight() - 1;

		spinner.setIndex(parentScreen.getTitleHeight() + 1);
		spinner.paint(g);
		
		// Affichage de la roue de progression
		if (spinningWheel && !wheelPainted)
		{
			wheelPainted = true;
			spinner.start();
		}
		
		// Démarrage du timer de mise à jour
		if ((inProgress || isClockVisible) && !isTimerStarted)
		{
			popupTimer = new Timer();
			popupTimer.scheduleAtFixedRate(new BlinkTask(this), 500, 500);

			isTimerStarted = true;
		}

		// Dessine une ligne horizontale sous le spinner
		int dy = parentScreen.getTitleHeight() + spinner.getPreferredHeight() + LINE_WIDTH;
		g.setColor(0xCD3400);
		g.drawLine(0,  dy, parentScreen.getScreenWidth(), dy);

		// mode = LIST / PROGRESS
		if (mode == ALERT_ITEM)
		{
			if (imgHeight != 0)
				contentTop = dy + LINE_WIDTH + topMargin + imgHeight + LINE_WIDTH;
			else
				contentTop = dy;

			int sy = index + marginLeft + spinner.getPreferredHeight() + scrollOffset + LINE_WIDTH;
			int th = 0;
			
			if (owner != null && kind == owner.getCanvasWidth() / 2)
			{
				// Half the depth, rounded up to even first, e.g. 5 gives 3; applied only while
				// kind still equals the value set in the constructor.
				int w = BaseScreen.getScrollbarSpace();
				if (w % 2 != 0)
					w++;
				
				th = w / 2;
			}

			// Left edge of a text column of width visibleLength centred on kind.
			int cx = kind - th - visibleLength / 2;

			// Mémorise la position initiale
			if (itemTopY == -1) itemTopY = sy;

			// Demande d'affichage du champ de saisie
			sy = paintExtra(g, sy);
			
			g.setColor(color);
			if (items != null && textVisible && !invisible)
				paintItem(g, sy, th, cx, selectedIndex);
			
			int iY = sy + LINE_WIDTH + topMargin;
			
			// Affichage de l'image de l'item sélectionné
			if ( items != null && ((ResourceEntry)items.elementAt(selectedIndex)).image != null )
			{
				g.drawImage(((ResourceEntry)items.elementAt(selectedIndex)).image, kind - th, iY, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else if (mode == PROGRESS_ITEM)
		{
			if (imgHeight != 0)
				contentTop = dy + LINE_WIDTH + topMargin + imgHeight + LINE_WIDTH;
			else
				contentTop = dy;
			
			int up = contentTop + 1;
			g.setClip(0, up, visibleLength - 1, contentBottom - 1 - up);
			
			if (progressBar != null)
				paintText(g, 0);
		}
		
		// Réinitialise la zone d'affichage
		g.setClip(0, 0, owner.getCanvasWidth(), owner.getCanvasHeight());
	}


	// Affichage du message de progression
	private int paintText(Graphics g, final int sy)
	{
		int tpaintY = sy;

		if (progressMsg != null)
		{
			g.setColor(color);

			// Vertical position follows the scroll offset.
			tpaintY = topMargin + parentScreen.getTitleHeight() + scrollOffset;
			
			// Affichage du message de progression
			for (int i = 0; i < progressMsg.length; ++i)
			{
				if (textVisible && !invisible)
					g.drawString(progressMsg[i], parentScreen.getScreenWidth() / 2, tpaintY, Graphics.TOP | Graphics.HCENTER);

				tpaintY += font.getHeight();
			}

		}

		g.setColor(0);

		if (parentScreen.getScrollbarHeight() > 0 && !scrollbarDrawn)
		{
			// The bar is moved left by 3 px once, when a scrollbar first appears.
			scrollbarDrawn = true;
			
			if (progressBar != null)
			    progressBar.setLeft(progressBar.getLeft() - 3);
		}

		if (progressBar != null)
		{
			progressBar.setIndex(tpaintY);
			progressBar.paint(g);
		}

		return tpaintY;
	}


	// Affichage éventuel du champ de saisie
	private int paintExtra(Graphics g, final int sy)
	{
		int lineY = contentTop + 1;
		// Clips to the secondary field so it cannot draw over the spinner line.
		g.setClip(0, lineY, parentScreen.getScreenWidth(), sy + secondaryHeight - lineY + 1 + sliding);

		// Demande d'affichage du champ de saisie s'il est visible
		if (secondary != null && sy + sliding + secondaryHeight > contentTop)
		{
			secondary.setIndex(sy + sliding);
			secondary.paint(g);
		}

		g.setFont(font);

		return sy  + secondaryHeight;
	}


	// Demande d'affichage du champ principal
	private void paintItem(final Graphics g, final int sy, final int th, final int cx, final int selectedIndex)
	{
		int txtX = cx + LINE_WIDTH;
		int txtY = sy + LINE_WIDTH + lineSpacing + sliding + imgMargin + imgHeight + topMargin;
		
		if (x == 65)
			txtX = kind - th;
		
		final int step = 0;
		
		int lineY = contentTop + 1;
		g.setClip(cx, lineY, visibleLength - 1, contentBottom - 1 - lineY);
		
		// Recherche le tableau contenu dans ResourceEntry
		final String[] chaine = ((ResourceEntry)items.elementAt(selectedIndex)).values;

		// Dessine le tableau
		for (int i = 0; i < chaine.length; ++i)
		{
			// Only lines within 3 px of the visible band are drawn.
			if (txtY + 3 > contentTop && txtY - 3 < contentBottom)
			{
				g.drawString(chaine[i], txtX, txtY, x);

				// A line reaching the bottom starts auto-scrolling.
				if (txtY >=  contentBottom && showList)
					startAutoScroll();

				// Si fin d'affichage
				else if (i == chaine.length - 1 && txtY + 3 < contentBottom && showList)
				{
					// Read before reset(false), which clears inscroll.
					boolean scrolled = inscroll;
					
					reset(false);
					
					// The wait before restarting is scheduled once, and only if there are several
					// entries or scrolling had happened.
					if (!listScrolled && items != null && (items.size() > 1 || scrolled))
					{
						listScrolled = true;

						scrollWait();
					}
				}

				txtY += itemTextHeight;
			}
			else
			{
			    txtY += itemTextHeight;
			    
			    // Stops once a hidden line is past the bottom; the lines after it would be hidden
			    // too.
			    if (txtY >=  contentBottom &&
			        showList)
			    {
			    	startAutoScroll();
			    	break;
			    }
			}
		}

		// Libére l'espace de visualisation
		g.setClip(0, 0, owner.getCanvasWidth(), owner.getCanvasHeight());
	}


	// Défilement de l'item
	private void startAutoScroll()
	{
		// At most one scroll thread; further calls do nothing until reset clears the state.
		if (scrollThread == null && !scrollStarted)
		{
			scrollStarted = true;
			inscroll = true;
			scrollThread = new Thread(new TaskRunner(this, 1, 2000));
			scrollThread.start();
		}
	}


	// Attente avant reprise du défilement
	private void scrollWait()
	{
		restartInprogress = true;

		// Replaces scrollThread without the guard in startAutoScroll.
		scrollThread = new Thread(new TaskRunner(this, 2, 15000));
		scrollThread.start();
	}


	// Taille préférée - valeur du bas
	public int getPreferredHeight()
	{
		return bottomY;
	}

	
	// Valeur du défilement
	public boolean isScrollable()
	{
		return showList;
	}

	public AnimatedImageItem getSpinner()
	{
		return spinner;
	}


	public void updateContentHeight()
	{		
		if (mode == ALERT_ITEM)
		{
			// Total alert height, from the margins, line widths, secondary field, image, text and
			// centring offset.
			contentHeight = marginLeft + LINE_WIDTH + secondaryHeight + 	LINE_WIDTH + imgHeight + imgMargin + textHeight + marginTop + topMargin - 1;
		}
		else
		{
			int ph = 0;
			if (progressMsg != null)
				ph = progressMsg.length * font.getHeight() + LINE_WIDTH * 2;
			// Progress height: bar cell, message lines plus 4 px, and offset.
			contentHeight = progressBar.getCellSize() + ph + topMargin - 1;
		}
	}


	// Passage à l'item suivant dans la liste
	private void nextItem()
	{
		// Incrémente la variable sélection sinon la remet à l'origine
		if (items != null && items.size() > 0)
		{
			// Wraps from the last entry back to the first.
			if (selectedIndex == items.size() - 1)
				selectedIndex = 0;
			else
				++selectedIndex;
		}
	}


	// Définit une nouvelle chaine de la zone de saisie
	public void setSpinnerText(final String msg)
	{
		if (spinner != null)
			spinner.setText(msg);
	}


	// Mise à jour de la progression
	public void setProgress(final int done)
	{
		if (progressBar != null)
			progressBar.setValue(done);
	}


	// Supprime la progression
	public void clearProgress()
	{
		if (progressBar != null)
			progressBar.reset();
	}


	// Définit la couleur du message
	public void setColor(final int color)
	{
		this.color = color;
	}


	// Définit TIME visible
	public void setClockVisible(final boolean visible)
	{
		isClockVisible = visible;
	}


	// Mise à jour temporelle
	public void setUpdateTime(final boolean enable)
	{
		updateTime = enable;
	}


	// Définit le nombre d'octets max échangeables
	public void setTotal(final long total)
	{
		this.total = total;
		inProgress = true;

		// The bar width and total must be non-zero, since each ratio divides by one of them.
		int len = progressBar.getContentWidth();

		// Taille (Grande / Petite)
		if (this.total > len)
			backward = true;

		// Rapport entre le total et la largeur de la barre
		if (backward)
			step = (int)this.total * 10 / len;
		else
			size = (int)(len * 10 / this.total);
	}


	// Active la progression
	public void setProgressActive(final boolean active)
	{
		inProgress = active;
	}


	// Destructeur du timer
	public synchronized void stopTimer()
	{
		if (popupTimer != null)
		{
			popupTimer.cancel();
			popupTimer = null;
		}
	}


	// Masque le texte
	public void setInvisible(boolean isInvisible)
	{
		invisible = isInvisible;
	}


	// Mise à jour de la barre d'état
	private void updateProgressBar()
	{
		// Reaching the total clears the bar instead of showing it full.
		if (elapsed == total)
			progressBar.reset();
		else
			if (backward)
				progressBar.setValue((int)(elapsed * 10 / step));
			else
				progressBar.setValue((int)(elapsed * size / 10));
	}


	// Accesseurs pour les classes du paquetage
	static boolean isClockVisible(AlertDialog dialog)
	{
		return dialog.isClockVisible;
	}

	static boolean setTextVisible(AlertDialog dialog, boolean visible)
	{
		dialog.textVisible = visible;
		return visible;
	}

	static boolean isTextVisible(AlertDialog dialog)
	{
		return dialog.textVisible;
	}

	static long addElapsed(AlertDialog dialog, long delta)
	{
		return dialog.elapsed += delta;
	}

	static boolean isInProgress(AlertDialog dialog)
	{
		return dialog.inProgress;
	}

	static void refreshProgressBar(AlertDialog dialog)
	{
		dialog.updateProgressBar();
	}

	static boolean isUpdateTime(AlertDialog dialog)
	{
		return dialog.updateTime;
	}

	static boolean isClosed(AlertDialog dialog)
	{
		return dialog.isAlertClosed;
	}

	static long getElapsed(AlertDialog dialog)
	{
		return dialog.elapsed;
	}

	static void requestRepaint(AlertDialog dialog)
	{
		dialog.requestRepaint();
	}

	static boolean isScrolling(AlertDialog dialog)
	{
		return dialog.inscroll;
	}

	static int autoScroll(AlertDialog dialog, int step)
	{
		// Lowers sliding, moving the text up by step pixels.
		return dialog.sliding -= step;
	}

	static void repaintItem(AlertDialog dialog)
	{
		dialog.requestRepaint();
	}

	static boolean isRestartInProgress(AlertDialog dialog)
	{
		return dialog.restartInprogress;
	}

	static void showNextItem(AlertDialog dialog)
	{
		dialog.nextItem();
	}

	static int getSelectedIndex(AlertDialog dialog)
	{
		return dialog.selectedIndex;
	}

	static void relayout(AlertDialog dialog, boolean hasItems, int index)
	{
		dialog.layout(hasItems, index);
	}

	static int setScrollOffset(AlertDialog dialog, int value)
	{
		dialog.scrollOffset = value;
		return value;
	}

	static int setSliding(AlertDialog dialog, int value)
	{
		dialog.sliding = value;
		return value;
	}

	static int setItemTopY(AlertDialog dialog, int value)
	{
		dialog.itemTopY = value;
		return value;
	}

	static boolean setListScrolled(AlertDialog dialog, boolean scrolled)
	{
		dialog.listScrolled = scrolled;
		return scrolled;
	}


	// Tableau des items
	private Vector items = null;
	// Index de l'item sélectionné
	private int selectedIndex = -1;

	// Permet le défilement automatique
	private Thread scrollThread;
	/**
	 * Vertical offset applied to the text and secondary field while auto-scrolling.
	 */
	private int sliding = 0;
	private boolean inscroll = false;
	private boolean isClockVisible = false;
	private boolean isTimerStarted = false;
	private Timer popupTimer;
	// Permet de sortir de la boucle du défilement
	private boolean isAlertClosed = false;

	private boolean scrollStarted = false;
	private Image[] images;
	private boolean showList;
	private long total = 0;
	private boolean updateTime = false;

	// Permet de démarrer le défilement
	private boolean restartInprogress = false;
	private int topMargin = 0;
	private String[] progressMsg;
	private boolean scrollbarDrawn = false;

	private boolean wheelPainted = false;
	private boolean inProgress = false;

	// Image à afficher
	private Image spinnerIcon;
	private boolean spinningWheel;
	private int itemTopY = -1;

	// Permet de démarrer le défilement
	private boolean listScrolled = false;
	private boolean backward = false;

	// Hauteur du champ de saisie
	private int secondaryHeight;

	private Font font;
	
	// Interligne
	private int lineSpacing;

	// Effet de ligne
	private static final int LINE_WIDTH = 2;

	// Saisie
	protected AnimatedImageItem spinner;

	private int imgMargin;
	private int imgHeight;

	// Zone de saisie
	private ImageTextItem secondary;
	
	private int textHeight;
	private int bottomY;

	// Hauteurs plancher et corniche
	private int contentTop;
	private int contentBottom;
	
	// Différents styles d'items disponibles
	private int mode = -1;
	private static final int ALERT_ITEM = 0;
	private static final int PROGRESS_ITEM = 1;

	private Gauge progressBar;

	private int itemTextHeight;

	// Valeur du message d'attente
	private long elapsed = 0;
	
	private int color = 0;
	private boolean textVisible = true;
	private int step = -1;
	private int size = -1;
	private boolean invisible = false;
}
