/*
 * Runs a Swing window that drives the Z-to-SAL translator as a small state machine. Each button
 * sets status through pickAFile, which shows a prompt and reveals the file chooser built into the
 * frame. When the user approves a file, fileChooserActionPerformed passes its path to filePicked,
 * which acts according to status. Translation calls Specification.readZedWriteSAL once per file.
 * Refinement needs three picks in a fixed order, abstract, concrete, then retrieve relation, each
 * building on the shared refinement field and queuing the next prompt. Errors from any step are
 * caught in filePicked and shown in the progress label and a message dialog.
 */
package ralrelor;

import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The very plain UI.
 * 
 */

public class UserInterface extends javax.swing.JFrame {

	/**
	 * Shown at the bottom of the window, as "Version " followed by this string, by the
	 * constructor.
	 */
	static final String VERSION = "4:17";

	/**
	 * Created by the ABSTRACT step, extended by the CONCRETE step and finished by the GLUE step.
	 * The CONCRETE and GLUE steps dereference it, so they rely on the earlier steps having run in
	 * that order. The Refine button sets it back to null before a new run.
	 */
	private Refinement refinement = null;

	//  Type of translation:
	//  single translation = from one Z file to one SAL one
	//  multiple translation = as many Z files as wanted to SAL ones
	//  to go with other
	//  refinement from two Z files, called abstract and concrete, 
	//    with a third one saying how one is a refinement of the other
	//    creating, from the two Z files, one SAL file that,
	//    if successfully model checked, shows that there is indeed
	//    a refinement, in the sense that the concrete system does what
	//    the abstract one does.
	//  SINGLE, MULTIPLE, ABSTRACT, CONCRETE, GLUE
	//  As said, "single" and "multiple" are for conversion, the rest
	//    for refinement

	private enum ChoiceIs {
		/**
		 * Each constant carries the prompt shown when the task or step starts. MULTIPLE has none,
		 * so starting it sets the progress label text to null, which shows no text.
		 */
		SINGLE("Please pick a file to translate into SAL"),
		MULTIPLE(null),  ABSTRACT("Please pick the Abstract specification"),
		CONCRETE("Now please pick the Concrete specification"),
		GLUE("Now pick the Retrieve Relation");

		String progressLabelText = null;
		String message()
		{return progressLabelText;}
		ChoiceIs(String message)
		{ progressLabelText = message;}
	};

	/**
	 * Tells filePicked what the next chosen file is for. It must be set by pickAFile before the
	 * chooser becomes visible.
	 */
	private ChoiceIs status = null;

	//=============================================================
	// Exchanges between GUI and platform code
	//=============================================================

	private void displayProgress(String message)
	{progressLabel.setText(message);}


	/**
	 * The chooser is a component laid out inside the frame, not a modal dialog. Making it visible
	 * is how the window waits for the next file.
	 */
	private void showChooser(boolean withChooser)
	{fileChooser.setVisible(withChooser);}

	//   Called when a new task is being started, and awaits the
	//     Z file required for the first step of the task
	void pickAFile(ChoiceIs c)
	{  status = c;
	// status is set first, so the file approved next is handled as part of this step.
	displayProgress(c.message());
	showChooser(true);  // awaits
	}


	/**
	 * Platform tells GUI that a file has been picked
	 * @param theFile  the file to work on: translated to SAL or
	 *      used as abstract or concrete specificaion for refinement
	 */
	void filePicked(Path theFile)
	{   String fileName = theFile.getFileName().toString();
	// Strips from the first dot onward, so the messages name the file without its extension:
	// "spec.v2.txt" becomes "spec".
	int dot = fileName.indexOf('.');
	if (dot >= 0)
		fileName = fileName.substring(0, dot);
	displayProgress("Working on " + fileName);
	try {
		//    translate the file picked by the user
		switch (status) {
		case SINGLE :
		case MULTIPLE :
			// Clears any refinement trail left by an earlier run.
			progressInRefining.setText("");
			Specification.readZedWriteSAL(theFile);
			displayProgress("The Z file " + fileName + 
					" has been translated successfully");
			// With SINGLE the chooser closes after one file. With MULTIPLE it stays open for the
			// next one.
			showChooser(status==ChoiceIs.MULTIPLE);  // to await next file
			break;
		case ABSTRACT : 
			progressInRefining.setText("Abstract : " + fileName);
			// Replaces any previous refinement object, so every run starts from the abstract
			// specification.
			refinement = Refinement.newOneWithAbstractFrom(theFile);
			displayProgress(null);
			// The chain of prompts is ABSTRACT, then CONCRETE, then GLUE. Each successful step
			// queues the next one by resetting status.
			pickAFile(ChoiceIs.CONCRETE);
			break;
		case CONCRETE:
			// Appends to the existing label, so after two steps it reads like "Abstract : a;
			// Concrete : b".
			progressInRefining.setText(progressInRefining.getText().
					concat(";   Concrete : " + fileName));
			refinement.readInConcreteFrom(theFile);
			displayProgress(null);
			pickAFile(ChoiceIs.GLUE);
			break;
		case GLUE : 
			progressInRefining.setText(progressInRefining.getText().
					concat(";   Retrieve Relation : " + fileName));
			refinement.refineUsing(theFile);
			displayProgress("Refinement SAL file created successfully");
			// The refinement is complete, so the chooser closes. A new run needs the Refine
			// button.
			showChooser(false);  
			break;

		}
	} 
	catch (ConvertionException e) {
		// The three catches for conversion, SAL and Z errors close the chooser in single mode and
		// leave it open in multiple mode, so a failure does not end a batch.
		displayProgress("Translation of " + fileName + " failed");
		displayErrorMessage(e.toString());
		showChooser(status==ChoiceIs.MULTIPLE);  
	}
	catch (RefineException e) {
		// Neither status nor chooser visibility changes here. If the chooser is open, the next
		// file approved is used again for the same refinement step.
		displayProgress("Refinement failed while working on " + fileName);
		displayErrorMessage(e.toString());
	}
	catch (SALException e) {
		// The message names the file as the base name followed by "error.sal": "spec" gives
		// "specerror.sal".
		displayProgress("Translation of " + fileName + " failed. " +
				fileName + "error.sal has been created");
		displayErrorMessage(e.toString());
		showChooser(status==ChoiceIs.MULTIPLE);  
	}
	catch (ZException e) {
		// Builds the message from the "Working on ..." text set at the top of this method,
		// swapping that phrase for the failure wording.
		String s = progressLabel.getText().replace(".", "error.");
		s = s.replace("Working on", "Unsuccessful translation.");
		displayProgress(s + "error has been created");
		displayErrorMessage(e.toString());
		showChooser(status==ChoiceIs.MULTIPLE);  
	}

	} 

	//=============================================================

	/**
	 * Constructor creates and displays the main window
	 */
	public UserInterface() {
		// Must run first, because every component field used below is null until it has run.
		initComponents();
		version.setText("Version " + VERSION);
		// Reads the current default from GivenType, replacing the placeholder text set in
		// initComponents.
		showDefaultGivenLength();
		// The chooser starts hidden and appears only once a task button calls pickAFile.
		fileChooser.setVisible(false); 
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */

	private void initComponents() {

		defaultEnumSetterButton = new javax.swing.JButton();
		fileChooser = new javax.swing.JFileChooser();
		progressLabel = new javax.swing.JLabel();
		showDefaultGivenLength = new javax.swing.JLabel();
		translateOneButton = new javax.swing.JButton();
		refineTwoButton = new javax.swing.JButton();
		finishedNowButton = new javax.swing.JButton();
		progressInRefining = new javax.swing.JLabel();
		translateManyButton = new javax.swing.JButton();
		version = new javax.swing.JLabel();

		// Closing the window ends the JVM, just as the close button does.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		defaultEnumSetterButton.setText("Change default length of Enumerations");
		defaultEnumSetterButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				defaultEnumSetterButtonActionPerformed(evt);
			}
		});

		// This label and tooltip are set once and appear for every step, including the refinement
		// picks.
		fileChooser.setApproveButtonText("Translate");
		fileChooser.setApproveButtonToolTipText("Click to translate the file you have picked");
		// Browsing starts in the JVM's working directory.
		fileChooser.setCurrentDirectory(new java.io.File(System.getProperty("user.dir")));
		fileChooser.setDialogTitle("Hello world");
		// Only files ending in .txt are listed as Z files, though other files can still be typed
		// in.
		fileChooser.setFileFilter(new FileNameExtensionFilter("Z files", "txt"));
		// The embedded chooser reports both Approve and Cancel through this listener, so
		// fileChooserActionPerformed tells them apart.
		fileChooser.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				fileChooserActionPerformed(evt);
			}
		});

		progressLabel.setText(" ");

		showDefaultGivenLength.setText("Default length of Enumeration is ??");

		translateOneButton.setText("Translate One");
		translateOneButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				translateOneButtonActionPerformed(evt);
			}
		});

		refineTwoButton.setText("Refine");
		refineTwoButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				refineTwoButtonActionPerformed(evt);
			}
		});

		finishedNowButton.setText("Close Z to SAL Translator");
		finishedNowButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				finishedNowButtonActionPerformed(evt);
			}
		});

		translateManyButton.setText("Translate Many");
		translateManyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				translateManyButtonActionPerformed(evt);
			}
		});

		version.setText("?????");

		// GroupLayout places the controls in rows: the enumeration setting, the four buttons, the
		// two progress labels, the embedded chooser, then the version label.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGap(24, 24, 24)
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(layout.createSequentialGroup()
														.addComponent(showDefaultGivenLength)
														.addGap(75, 75, 75)
														.addComponent(defaultEnumSetterButton))
														.addComponent(fileChooser, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
														.addGroup(layout.createSequentialGroup()
																.addGap(10, 10, 10)
																.addComponent(version, javax.swing.GroupLayout.PREFERRED_SIZE, 179, javax.swing.GroupLayout.PREFERRED_SIZE))))
																.addGroup(layout.createSequentialGroup()
																		.addGap(42, 42, 42)
																		.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																				.addComponent(progressLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																				.addComponent(progressInRefining, javax.swing.GroupLayout.PREFERRED_SIZE, 559, javax.swing.GroupLayout.PREFERRED_SIZE)
																				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
																						.addComponent(translateOneButton, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 
																								57, Short.MAX_VALUE)
																								.addComponent(translateManyButton, javax.swing.GroupLayout.PREFERRED_SIZE, 
																										142, javax.swing.GroupLayout.PREFERRED_SIZE)
																										.addGap(36, 36, 36)
																										.addComponent(refineTwoButton, javax.swing.GroupLayout.PREFERRED_SIZE, 148, javax.swing.GroupLayout.PREFERRED_SIZE)
																										.addGap(65, 65, 65)))))
																										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(finishedNowButton)
																										.addGap(75, 75, 75))
				);
		// The vertical group fixes the chooser's height at 292 pixels and each progress label's
		// height at 25.
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGap(28, 28, 28)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
								.addComponent(defaultEnumSetterButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(showDefaultGivenLength, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addGap(68, 68, 68)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(translateOneButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(finishedNowButton, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(refineTwoButton)
										.addComponent(translateManyButton))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(progressLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(progressInRefining, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18)
										.addComponent(fileChooser, javax.swing.GroupLayout.PREFERRED_SIZE, 292, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
										.addComponent(version)
										.addContainerGap())
				);

		// Sizes the frame to the preferred sizes worked out by the layout above.
		pack();
	}

	private void defaultEnumSetterButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                        
		// Lengths below 2 are refused, and the loop asks again until the answer is at least 2.
		final int MIN_LENGTH_OF_GIVENS = 2;
		int newGivenLength;
		do {
			String answer = answerTo("What is the default length of an enumeration (at least 2)");
			// Cancelling the dialog gives null, and the current default is then kept unchanged.
			if (answer == null) 
				return;
			// Text that is not a number is treated as 0, which is below the minimum and forces
			// another prompt: "abc" asks again, "1" asks again, "5" is accepted.
			try {newGivenLength = Integer.parseInt(answer);}
			catch (NumberFormatException e) {newGivenLength = 0;} 
		} while (newGivenLength < MIN_LENGTH_OF_GIVENS);
		// Updates a default held by GivenType, so it applies to later translations, not to files
		// already done.
		GivenType.setDefaultLength(newGivenLength);
		showDefaultGivenLength();
	}                                                       

	private void fileChooserActionPerformed(java.awt.event.ActionEvent evt) {                                            
		// "CancelSelection" is the command JFileChooser sends for Cancel. A missing selection is
		// treated the same way: the prompt is cleared and the chooser closes.
		if (evt.getActionCommand().equals("CancelSelection") || 
				fileChooser.getSelectedFile() == null) {
			displayProgress(null);
			showChooser(false); 
			return;
		}
		// The path is read before the selection is cleared on the next line.
		Path chosen = fileChooser.getSelectedFile().toPath();
		fileChooser.setSelectedFile(null); 
		// so that two consecutive selections of same file will change action
		filePicked(chosen);
	}                                           

	private void showDefaultGivenLength() {
		// Refreshes the label from GivenType after startup and after each change made through the
		// setter button.
		showDefaultGivenLength.setText(
				"The default length of Enumerations is " + GivenType.getDefaulthLength());

	}

	private void singleRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                  
	}                                                 

	private void refinementRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                      
	}                                                     

	private void cancelActionPerformed(java.awt.event.ActionEvent evt) {                                       
	}                                      

	private void translateOneButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                   
		// Clears the refinement trail left by an earlier run.
		progressInRefining.setText(null);
		pickAFile(ChoiceIs.SINGLE);
	}                                                  

	private void refineTwoButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                
		progressInRefining.setText(null);
		// Drops any half-built refinement so the new run cannot reuse it.
		refinement = null;
		pickAFile(ChoiceIs.ABSTRACT);
	}                                               

	private void finishedNowButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                  
		System.exit(0);
	}                                                 

	private void translateManyButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                    
		// Unlike the other two task buttons, this leaves the refinement label as it is. filePicked
		// clears it when the first file is translated.
		pickAFile(ChoiceIs.MULTIPLE);
	}                                                   

	/**
	 * Simple way to prompt user and get a reply
	 * @param prompt  what is asked of the user
	 * @return the user's answer, which can be null if they request it
	 */

	public static String answerTo(String prompt)
	{ return JOptionPane.showInputDialog(prompt + "? ");}

	/**
	 * Simple way to display a message to the user
	 * @param message  the message to display
	 */
	public void displayMessage(String message)
	{ JOptionPane.showMessageDialog(this, message);}


	/**
	 * Displays an error message without the text up to its first colon
	 * @param message  the full text of the exception
	 */
	private void displayErrorMessage(String message) {
		// Exception.toString gives "ClassName: message", so this shows only the text after the
		// first colon. With no colon, indexOf returns -1 and the whole text is shown.
		JOptionPane.showMessageDialog(this, message.substring(message.indexOf(':')+1));
	}

	/**
	 * The main method to start executing the translator
	 */

	public static void main(String args[]) {
		// Builds the window on the Swing event dispatch thread, as Swing components require.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new UserInterface().setVisible(true);
			}
		});
	}

	// Variables declaration                     
	private javax.swing.JButton defaultEnumSetterButton;
	/**
	 * Its approve and cancel events reach fileChooserActionPerformed, which drives filePicked.
	 */
	private javax.swing.JFileChooser fileChooser;
	private javax.swing.JButton finishedNowButton;
	private javax.swing.JLabel progressInRefining;
	private javax.swing.JLabel progressLabel;
	private javax.swing.JButton refineTwoButton;
	private javax.swing.JLabel showDefaultGivenLength;
	private javax.swing.JButton translateManyButton;
	private javax.swing.JButton translateOneButton;
	private javax.swing.JLabel version;
	// End of variables declaration                   


}
