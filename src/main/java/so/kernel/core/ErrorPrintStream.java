/*
 * Passes everything written on to a wrapped PrintStream while scanning the text line by line for
 * Java stack traces, which it shows in a Swing dialog. Each write adds the bytes to a buffer in
 * PrintStreamObserver. Its two scanners take turns: one looks for a line that starts with a tab
 * and "at", the other collects such lines until a different line ends the trace. A trace found
 * this way, together with the line just before it, goes to addNewError. That method either opens
 * the single shared InfoDialog or queues the text, and refresh keeps the shown or queued text
 * current as frames arrive. The dialog, queue, current message and date are static, so all
 * instances share one dialog, and the queue is guarded by locking pendingErrors.
 */
package so.kernel.core;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import so.util.DebugOutput;
import so.util.DispatchThreadInvoker;
import so.util.jndi.prop.SysPropUtil;

/**
 * PrintStream that passes its output on and shows stack traces written to it in a dialog.
 */
public class ErrorPrintStream extends PrintStream {
	
	/**
	 * Read once when the class loads, from the so.errorStream property through SysPropUtil;
	 * checkDump does nothing unless the parsed value is at least 20.
	 */
	static int logLevel = DebugOutput.parseLevel(getLogLevel());
	private static String getLogLevel() {
		return SysPropUtil.getProperty("so.errorStream");
	}
	/**
	 * Shared by all instances; it stays set while a debug stack trace from checkDump is scheduled
	 * or just printed, so only one is pending at a time.
	 */
	private static boolean inStackTrace = false;
	/**
	 * Cap on queued errors: once the queue holds this many, addNewError drops the oldest error and
	 * its date before adding a new one.
	 */
	static final int VISUAL_ERROR_REMEMBER_LIMIT = 100;

	public ErrorPrintStream(PrintStream out, String title ) {
		this ( out, title, true );
	}
	
	/**
	 * When dumpExceptions is false, stack trace text is held back from the wrapped stream; either
	 * way it reaches the dialog. Autoflush is on, so the buffered bytes are flushed to the wrapped
	 * stream on println and newlines.
	 */
	public ErrorPrintStream(	PrintStream out, 
								String title,
								boolean dumpExceptions ) {
		super(new PrintStreamObserver(out,title, dumpExceptions), true);
	}
	
	/**
	 * Keeps text not yet dealt with in sb, with three offsets into it: lastChar is how far it has
	 * been scanned, currentNL is the end of the latest complete line, and lastNL is the end of the
	 * line before that. All three are -1 when nothing is pending. inThrowable tells whether lines
	 * are being added to a trace.
	 */
	private static class PrintStreamObserver extends BufferedOutputStream {
		private StringBuilder sb = new StringBuilder();
		private String title;
		private boolean dump;
		private boolean inThrowable = false;
		private int lastNL = -1;
		private int lastChar = -1;
		private int currentNL = -1;
		private PrintStream superOut = null;

		public PrintStreamObserver(PrintStream out, String title, boolean dump ) {
			super ( out );
			superOut = out;
			this.title = title;
			this.dump = dump;
		}

		/**
		 * Runs the matching scanner until it reports that no further complete line is waiting;
		 * each scanner hands over to the other itself when the state flips.
		 */
		private void check() {
			if (inThrowable) {
				while (checkInThrowable())
					;
			} else {
				while (checkToFindThrowable())
					;
			}
		}
		
		private void checkDump() {
			if ( logLevel<20 ) {
				return;
			}
			// Fires when the whole buffered text, trimmed, ends with the word Exception. The
			// RuntimeException is created here on the writing thread, so its stack trace, printed
			// to System.err a second later, shows the code path that wrote the text. inStackTrace
			// is cleared a further second after that, and matches in between are ignored.
			if ( sb.toString().trim().endsWith("Exception") && !inStackTrace ) {
				inStackTrace = true;
				final RuntimeException ex = new RuntimeException ( "ErrorPrintStream debug exception" );
				Runnable run;
				run = new Runnable() {
					public void run() {
						System.err.println ( "\n" );
						ex.printStackTrace ();
						DispatchThreadInvoker.invokeAfterMillis(new Runnable() {
							public void run() {
								inStackTrace = false;
							}
						}, 1000 );
					}
				};
				DispatchThreadInvoker.invokeAfterMillis( run, 1000 );
			}
		}

		/**
		 * Looks for the next newline after lastChar. On a hit, the line end moves past the newline
		 * and one following carriage return, and scanning resumes there. For example, with sb
		 * "ab\ncd" and nothing scanned yet, currentNL and lastChar become 3 and lastNL takes the
		 * old currentNL. On a miss, the whole buffer is marked as scanned.
		 */
		private boolean doesItHaveNL() {
			int start = (lastChar == -1 ? 0 : lastChar);
			String str = sb.substring(start);
			int index = str.indexOf('\n');
			if (index != -1) {
				index = index +1;
				if ( index < str.length() ) {
					char c = str.charAt(index);
					if ( c == '\r' ) {
						index = index +1;
					}
				}
				lastNL = currentNL;
				currentNL = start + index;
				lastChar = currentNL;
				return true;
			} else {
				lastChar = start + str.length();
				return false;
			}
		}
		
		/**
		 * Returns the text from the end of the previous line, or the start of sb, up to currentNL,
		 * newline included, so it needs a successful doesItHaveNL first.
		 */
		private String getLastLine() {
			int start = (lastNL == -1 ? 0 : lastNL);
			int end = currentNL;
			return sb.substring(start, end);
		}
		
		/**
		 * A frame line starts with a tab and "at", as printStackTrace writes frames; lines such as
		 * "Caused by:" do not match and so end the trace.
		 */
		private boolean isStackTraceLine() {
			String str = getLastLine();
			return str.startsWith("\tat");
		}
		
		/**
		 * Includes the line before the latest one, because checkToFindThrowable keeps that line in
		 * sb.
		 */
		private String getWholeText() {
			return sb.substring(0,currentNL);
		}

		/**
		 * Returns true when a non-trace line was consumed and scanning should go on. On a frame
		 * line, the message starts from the whole buffer, so the line before the first frame,
		 * normally the exception header, is included.
		 */
		private boolean checkToFindThrowable() {
			if (doesItHaveNL()) {
				if (isStackTraceLine()) {
					inThrowable = true;
					String str = getWholeText();
					currentMsg = new StringBuilder(str);
					currentDate = new Date();
					addNewError(str, title);
					while (checkInThrowable())
						;
					return false;
				} else {
					// Deletes everything before the line just read and shifts the offsets. For
					// example, sb "ab\ncd\n" with lastNL 3 and currentNL 6 becomes "cd\n" with
					// currentNL 3; this line then serves as the previous line once the next one
					// arrives.
					if ( lastNL>0 ) {
						sb.delete(0,lastNL);
						currentNL -= lastNL;
						lastChar -= lastNL;
						lastNL = -1;
					}
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns true after a further frame was added, so the caller keeps going; the first line
		 * that is not a frame closes the trace.
		 */
		private boolean checkInThrowable() {
			if (doesItHaveNL()) {
				if (!isStackTraceLine()) {
					inThrowable = false;
					// Pushes the finished text to the dialog or queue one last time; anything
					// thrown here is printed to System.out instead of reaching the writer.
					try {
						refresh();
					} catch (Throwable e) {
						System.out.println("----------- ErrorPrintStream: ");
						e.printStackTrace(System.out); 
					}
					// Keeps the closing line and resets every offset so that line is scanned again
					// from the start, since it may itself head the next trace.
					if ( lastNL!=-1 ) {
						sb.delete(0, lastNL);
					}
					lastChar = -1;
					lastNL = -1;
					currentNL = -1;
					while (checkToFindThrowable())
						;
					return false;
				} else {
					// The frame is appended to the shared currentMsg and sb is emptied through it,
					// so sb only holds trace text not yet added.
					String str = getLastLine();
					try {
						currentMsg.append(str);
						refresh();
					} catch (Throwable e) {
						System.out.println("----------- ErrorPrintStream: ");
						e.printStackTrace(System.out); 
					}
					sb.delete(0, currentNL);
					lastChar = -1;
					lastNL = -1;
					currentNL = -1;
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Each byte becomes one char from its low eight bits. A trace is found only at a newline,
		 * so the bytes of the first frame line before its newline have already been passed on;
		 * later trace bytes are held back unless dump is set.
		 */
		public synchronized void write(int b) throws IOException {
			char c = (char) ( b & 0x000000FF );
			sb.append(c);
			checkDump ();
			check();
			if (!inThrowable || dump ) {
				super.write(b);
			}
		}

		/**
		 * Array writes are decoded as US-ASCII, so bytes above 127 become replacement chars in the
		 * scanned text but are passed on unchanged.
		 */
		public synchronized void write(byte[] b, int off, int len)
				throws IOException {
			sb.append(new String(b, off, len, "US-ASCII"));
			checkDump();
			check();
			if (dump) {
				super.write(b, off, len);
			} else if ( ! inThrowable) {
				// When output resumes after a trace that was held back, the latest complete line,
				// trailing whitespace removed, is first printed after two newlines straight to the
				// wrapped stream, bypassing this buffer.
				if (pendingPrint) {
					String str = getLastLine();
					if ( str!=null ) {
						// Add a line to the output
						superOut.print("\n\n"+str.replaceFirst("\\s*\\z", ""));
					}
					pendingPrint = false;
				}
				super.write(b, off, len);
			} else {
				// The whole chunk is held back while inside a trace; pendingPrint makes the next
				// chunk outside a trace print the extra line above.
				pendingPrint = true;
			}
		}
		
		boolean pendingPrint = false;
	}

	/**
	 * Shared by every instance: one dialog, a queue of errors waiting behind the shown one with
	 * their dates at matching indices, the text and date of the trace being collected, and a flag
	 * set between scheduling and creating the dialog.
	 */
	static InfoDialog dialog = null;
	static final List<String> pendingErrors = new ArrayList<String>();
	static final List<Date> pendingDates = new ArrayList<Date>();
	static StringBuilder currentMsg = new StringBuilder();
	static Date currentDate = new Date();
	static boolean dialogCreating = false;
	/**
	 * The first error while no dialog exists is not queued. It becomes the new dialog's text
	 * through the captured currentMsg builder, which keeps growing as frames arrive. Each later
	 * error is queued and enables Next.
	 */
	private static void addNewError(final String str, final String title) {
		synchronized (pendingErrors) {
			if ( dialog==null && !dialogCreating ) {
				dialogCreating = true;
			} else {
				if ( pendingErrors.size() >= VISUAL_ERROR_REMEMBER_LIMIT ) {
					pendingErrors.remove(0);
					pendingDates.remove(0);
				}
				pendingErrors.add(str);
				pendingDates.add(new Date());
			}
		}
		// Captured now because currentMsg may be replaced before the event thread runs.
		final StringBuilder sbCurrentMsg = currentMsg;
		final Date date = currentDate;
		Runnable run = new Runnable() {
			public void run() {
				if ( dialog==null && dialogCreating ) {
					dialog = new InfoDialog(title, sbCurrentMsg, date);
					dialogCreating = false;
				} else if ( dialog!= null ) {
					int size;
					synchronized (pendingErrors) {
						size = pendingErrors.size();
					}
					if ( size>VISUAL_ERROR_REMEMBER_LIMIT ) {
						return;
					}
					dialog.myNextAction.setEnabled(true);
				}
			}
		};
		SwingUtilities.invokeLater(run);
	}

	/**
	 * Shows the oldest queued error by replacing the dialog with a new one at the same place.
	 */
	private static void nextError() {
		final Date date;
		final StringBuilder msg;
		synchronized (pendingErrors) {
			if ( dialog==null ) return;
			if ( pendingErrors.isEmpty() ) return;
			date = pendingDates.remove(0);
			msg = new StringBuilder(pendingErrors.remove(0));
		}
		String title = dialog.myTitle;
		// isShortDialog is true when the detail card is showing, so true here makes the new dialog
		// switch to its detail card too.
		boolean big = dialog.isShortDialog();
		Point loc = dialog.getLocation();
		dialog.dispose();
		dialog = new InfoDialog(title, msg, date );
		dialog.setLocation(loc);
		dialog.setText("" + date + SysPropUtil.getProperty("line.separator") + msg.toString());
		if ( big ) {
			dialog.detailAction.actionPerformed(null);
		}
		if ( !pendingErrors.isEmpty() ) {
			dialog.myNextAction.setEnabled(true);
		}
	}

	/**
	 * The trace being collected sits either in the dialog, when nothing is queued, or in the last
	 * queued entry, so its latest text goes to whichever holds it.
	 */
	private static void refresh() {
		final String msgText = currentMsg.toString();
		final Date dateStamp = currentDate;
		final boolean next;
		synchronized (pendingErrors) {
			boolean empty = pendingErrors.isEmpty();
			next = !empty;
		}
		Runnable run = new Runnable() {
			public void run() {
				if ( dialog==null ) {
					return;
				}
				if ( ! next )  {
					dialog.setText("" + dateStamp + SysPropUtil.getProperty("line.separator") + msgText.toString());
				} else {
					synchronized (pendingErrors) {
						pendingErrors.set(pendingErrors.size()-1, msgText.toString());
					}
				}
			}
		};
		SwingUtilities.invokeLater(run);
	}
	
	/**
	 * Runs when the window closes or Close is pressed. It drops all queued and current errors, so
	 * the next trace opens a fresh dialog.
	 */
	private static void finishDialog() {
		synchronized (pendingErrors) {
			pendingErrors.clear();
			pendingDates.clear();
			currentMsg = new StringBuilder();
			currentDate = new Date();
			if ( dialog==null ) return;
			dialog.dispose();
			dialog = null;
		}
	}
	
	/**
	 * Two cards: a short one with the date and first message line, and a detail one whose
	 * read-only text area is filled later through setText.
	 */
	private static class InfoDialog extends JDialog {
		private static final long serialVersionUID = -4504477007440325718L;
		private final CardLayout card;
		private final JTextArea text;
		private final JPanel panel;
		private final JPanel detailInfo;
		private final Box shortInfo;
		private final String myTitle;

		InfoDialog(String title, StringBuilder currentMsg, Date currentDate) {
			super();
			myTitle = title;
			setTitle(title);

			Container pane = getContentPane();
			pane.setLayout(new BorderLayout());
			panel = new JPanel();
			panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			pane.add(panel, BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel();
			pane.add(buttonPanel, BorderLayout.SOUTH);
			buttonPanel.add(new JButton(myCopyAction));
			buttonPanel.add(new JButton(detailAction));
			myNextAction.setEnabled(false);
			buttonPanel.add(new JButton(myNextAction));
			buttonPanel.add(new JButton(new CancelAction()));

			card = new CardLayout();
			panel.setLayout(card);
			shortInfo = Box.createVerticalBox();

			String str = currentMsg.toString();
			// Only the first line, normally the exception header, goes on the short card; a
			// message with no newline is used whole.
			int index = str.indexOf('\n');
			if ( index == -1 ) {
				index = str.length();
			}
			str = str.substring(0, index) ;
			shortInfo.add(new JLabel(""+currentDate));
			shortInfo.add(new JLabel(str));
			panel.add(shortInfo, "short");

			detailInfo = new JPanel(new BorderLayout());
			text = new JTextArea();
			text.setEditable(false);
			detailInfo.add(new JScrollPane(text), BorderLayout.CENTER);
			panel.add(detailInfo, "detail");
			
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					finishDialog();
				}
			});
			// The popup offers the same actions as the buttons and is built on first use. Both
			// press and release are checked because platforms differ on which one is the popup
			// trigger.
			text.addMouseListener( new MouseAdapter() {
				JPopupMenu popupMenu = null;
				public void mousePressed(MouseEvent event) {
		            checkPopup(event);
		        }

		        public void mouseReleased(MouseEvent event) {
		            checkPopup(event);
		        }

		        private synchronized void checkPopup(final MouseEvent event) {
		            if (event.isPopupTrigger()) {
		            	if ( popupMenu==null ) {
		            		popupMenu = new JPopupMenu();
		            		popupMenu.add(myCopyAction);
		            		popupMenu.add(detailAction);
		            		popupMenu.addSeparator();
		            		popupMenu.add(myNextAction);
		            		popupMenu.add(new CancelAction());
		            	}
		            	Runnable run = new Runnable () {
		            		public void run() {
		                		popupMenu.show(event.getComponent(), event.getX(), event.getY());
		            		}
		            	};
		            	SwingUtilities.invokeLater(run);
		            }
		        }
			});
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			centerWin ( true );
		}

		/**
		 * Sizes the dialog to the chosen card's preferred size plus 20 by 90 pixels, at least 400
		 * wide and at most four fifths of the screen high, then shows it. On a 1920 by 1080
		 * screen, a 300 by 100 card gives 400 by 190, placed at 760, 385, sixty pixels above
		 * centre.
		 */
		private void centerWin( final boolean shortp ) {
			Runnable run = new Runnable () {
				public void run() {
					pack();
					Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
					Dimension size;
					if ( shortp ) {
						size = shortInfo.getPreferredSize();
					} else {
						size = detailInfo.getPreferredSize();
					}
					size.width  += 20;
					size.height += 90;
					boolean problem = false;
					if ( size.width < 400 ) size.width = 400;
					if ( size.height > 4*scr.height/5 ) {
						size.height = 4*scr.height/5;
						problem = true;
					}
					setSize( size );
					Point loc = new Point();
					loc.x = (scr.width  - size.width ) / 2;
					loc.y = (scr.height - size.height - 120 ) / 2;
					loc.x = loc.x < 0 ? 0 : loc.x;
					loc.y = loc.y < 0 ? 0 : loc.y;
					// The computed position is applied only when the height was capped or the
					// dialog still sits at the top edge, so a dialog placed elsewhere keeps its
					// place.
					if ( problem || getLocation().y==0 ) {
						setLocation ( loc );
					}
					setVisible(true);
				}
			};
			DispatchThreadInvoker.invokeAfterMillis ( run, 100 );
		}

		private void setText(String str) {
			text.setText(str);
			doLayout();
		}

		private Action myCopyAction = new CopyAction("Copy");
		public Action myNextAction = new NextAction("Next");

		private static class CancelAction extends AbstractAction {
			private static final long serialVersionUID = -5030605399389830247L;

			CancelAction() {
				super("Close");
			}

			public void actionPerformed(ActionEvent e) {
				finishDialog();
			}
		}

		/**
		 * True when the first card, the short one, is hidden, which means the detail card is
		 * showing.
		 */
		private boolean isShortDialog() {
			Component comp = panel.getComponent(0);
			return !comp.isVisible();
		}

		private final Action detailAction = new DetailAction("Detail");
		private class DetailAction extends AbstractAction {
			private static final long serialVersionUID = -2417850956882373793L;

			public DetailAction(String name) {
				super(name);
			}

			/**
			 * Switches cards, relabels the action with the view it will switch to next, and
			 * resizes for the new card.
			 */
			public void actionPerformed(ActionEvent e) {
				if ( !isShortDialog() ) {
					putValue(Action.NAME, "Short");
					card.last(panel);
					centerWin(false);
				} else {
					putValue(Action.NAME, "Detail");
					card.first(panel);
					centerWin ( true );
				}
			}
		}

		private static class NextAction extends AbstractAction {
			private static final long serialVersionUID = -6567608621612295893L;

			public NextAction(String name) {
				super(name);
			}

			public void actionPerformed(ActionEvent e) {
				nextError();
			}
		}

		private class CopyAction extends AbstractAction {
			private static final long serialVersionUID = -285653506221022166L;

			public CopyAction(String name) {
				super(name);
			}

			/**
			 * Copies the full detail text, whichever card is showing.
			 */
			public void actionPerformed(ActionEvent evt) {
				String s = text.getText();
				Clipboard cb = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				StringSelection ss = new StringSelection(s);
				cb.setContents(ss, null);
			}
		}
	}
}
