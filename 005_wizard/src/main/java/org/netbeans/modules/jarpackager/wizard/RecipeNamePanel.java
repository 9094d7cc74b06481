/*
 * A wizard step where the user enters a name for the result, the JAR file name and its folder, and
 * picks a content filter. readSettings copies state from the TemplateWizard and its JarContent
 * into the fields. Key listeners keep the JAR name equal to the target name plus the extension
 * until the user edits the JAR name directly. storeSettings writes the name, the chosen target
 * file and the filter back. The flags setByUser, parentDirty and jarNameDirty, with current and
 * currentParent, carry these choices between the handlers and repeated read/store passes.
 */
package org.netbeans.modules.jarpackager.wizard;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.netbeans.modules.jarpackager.FileObjectFilter;
import org.netbeans.modules.jarpackager.JarContent;
import org.openide.TopManager;
import org.openide.WizardDescriptor;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Panel of the Make JAR wizard, where the JAR file name is selected.
 * This panel also selects the filter for the JAR contents.
 *
 */
public class RecipeNamePanel
    extends JPanel
    implements WizardDescriptor.FinishPanel, JarContentsWizardIterator.JarContentEditor {

    /**
     * Shared by every instance; it supplies the labels, accessibility texts and the default target
     * name.
     */
    private static ResourceBundle bundle = NbBundle.getBundle(RecipeNamePanel.class);

    private String extension;
    private ChangeListener listener;
    DataFolder targetFolder;

    File current; // Current selected file. Used to populate the JarContent object
    File currentParent; // Parent of the current file. Used by the JFileChooser when Browse button is pressed

    FileObjectFilter currentFilter;
    private FileObjectFilter filtervalue; // probably un-used.

    /**
     * Backs the filter combo box; it holds only the three filters added in the constructor.
     */
    private DefaultComboBoxModel model;
    private boolean setByUser = false; // Set to true if user has selected a file
    private boolean parentDirty = false; // Set to true if the user has used the JFileChooser
    private boolean jarNameDirty = false; // Set to true if user enters a new name for the JAR

    /**
     * contentSelectedIndex is the position of this step in the wizard's list of steps; it is
     * stored under the NetBeans wizard client property that marks the current step.
     */
    public RecipeNamePanel(int contentSelectedIndex) {
        initComponents();
        setName (bundle.getString ("TIT_RecipeName"));
        putClientProperty (
            "WizardPanel_contentSelectedIndex",
            new Integer (contentSelectedIndex)
        );

        // Populate the Filter ComboBox
        model = new DefaultComboBoxModel();
        // The insertion order sets the order of the filters shown in the combo box.
        model.addElement (JarContent.DEFAULT);
        model.addElement (JarContent.CLASSES_ONLY);
        model.addElement (JarContent.ALL);

        filtersComboBox.setModel (model);
        HelpCtx.setHelpIDString (this, RecipeNamePanel.class.getName ());
        BrowseButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ACCD_Browse"));
        getAccessibleContext().setAccessibleDescription(bundle.getString("ACCD_RecipeNamePanel"));
    }

    public Component getComponent() {
        return this;
    }
    
    public HelpCtx getHelp() {
        return HelpCtx.findHelp (getComponent ());
    }
    
    /**
     * Reads the settings when this panel is selected in the wizard iterator.
     * @param settings The wizard descriptor settings
     */
    public void readSettings(Object settings) {
        // The settings object must be a TemplateWizard; any other type fails here with a
        // ClassCastException.
        TemplateWizard wiz = (TemplateWizard)settings;
        // getTemplate can be used to see whether the template is a folder
        // getTargetName returns the target name, null if no name specified
        
        // Let us see if we have a template
        DataObject dob = wiz.getTemplate ();
        if (dob != null) {
            // We should have a template - this should always be the case.
            // Get the extension for the template
            extension = dob.getPrimaryFile ().getExt ();
        }

        // If IOException is thrown here, the error is reported and reading continues with the JAR
        // file and filter below. Target name text may already be set at that point.
        try {
            String s = wiz.getTargetName();
            // A missing or empty wizard name falls back to the localized default, so the field is
            // never left blank.
            if (s == null || s.length() == 0)
                s = defaultName();
            targetName.setText(s);
            // The whole name is selected so that the user's first keystroke replaces it.
            targetName.setSelectionStart(0);
            targetName.setSelectionEnd(s.length());
            targetFolder = wiz.getTargetFolder();
        } catch (IOException ex) {
            TopManager.getDefault().getErrorManager().notify(ex);
        }

        JarContent content = JarContentsWizardIterator.getJarContent(wiz);
        File target = JarContentsWizardIterator.getJarFile(wiz);

        // Once a store has recorded a user choice, the JarContent's target file wins over the
        // generated one. This branch relies on that file having been set by the earlier
        // storeSettings.
        if (setByUser) {
            // If the user has selected a file, use it.
            current = content.getTargetFile();
            currentParent = current.getParentFile();
        } else {
            // Else use the generated file name.
            current = target;
            currentParent = current.getParentFile();
        }

        // The folder and name shown in the panel come from whichever file was picked above.
        generatedJarName.setText(current.getName());
        // Re-links the JAR name to the target name when they agree again. For example, with target
        // name Lib and extension ext, a file Lib.ext resets jarNameDirty.
        if (derivedJarName().equals(current.getName()))
            jarNameDirty = false;
        generatedJarLocation.setText(current.getParent());
        // Shows the filter currently held by the JarContent.
        filtersComboBox.setSelectedItem(content.getFilter());
    }

    /**
     * Stores the settings when this panel is no longer active in the wizard iterator.
     * @param settings The wizard descriptor settings
     */
    public void storeSettings(final Object settings) {
        // Reads the same JarContent instance that readSettings used, so changes made here reach
        // later steps.
        TemplateWizard wiz = (TemplateWizard)settings;
        JarContent content = JarContentsWizardIterator.getJarContent(wiz);

        // Set the target name that will be the DataObject name
        String s = targetName.getText();
        // A name equal to the default is stored as null, which readSettings turns back into the
        // default on the next visit.
        if (s.equals(defaultName()))
            s = null;
        wiz.setTargetName(s);

        JarContentsWizardIterator.getJarFile (wiz);

        // If JAR file name is different from the default, then the user must have changed it.
        if (!generatedJarName.getText().equals(defaultJarName())) {
            // This branch runs for any JAR name other than the default. It covers names derived
            // from a changed target name as well as typed ones. For example, with target name Lib,
            // the field shows Lib.ext and the file becomes currentParent/Lib.ext.
            current = new File(currentParent, generatedJarName.getText());
            content.setTargetFile(current);
            setByUser = true;
        } else if (parentDirty) {
            // Parent directory has changed.
            current = new File(currentParent, derivedJarName());
            content.setTargetFile(current);
            setByUser = true;
        } else if (setByUser) {
            // The name was changed back to the default after an earlier store.
            current = new File(currentParent, generatedJarName.getText());
            content.setTargetFile(current);
        }
        // The filter is written on every store, whichever branch ran above.
        content.setFilter ((FileObjectFilter)filtersComboBox.getSelectedItem ());
    }

    /**
     * Returns true if all entries are okay.
     */
    public boolean isValid() {
        // No input on this panel is rejected, so the wizard never sees this step as invalid.
        return true;
    }

    /**
     * Request focus on the target name field and select all the text.
     */
    public void requestFocus() {
        // The default text is selected so that typing replaces it instead of appending to it.
        targetName.requestFocus();
        targetName.selectAll();
    }
    
    /**
     * Only one listener is held. A second add without a remove in between throws
     * IllegalStateException.
     */
    public void addChangeListener(ChangeListener l) {
        if (listener != null)
            throw new IllegalStateException();
        listener = l;
    }
    
    /**
     * Clears the single listener whatever argument is passed.
     */
    public void removeChangeListener(ChangeListener l) {
        listener = null;
    }
    
    /**
     * In this class it is called only when Enter is pressed in the target name field.
     */
    private void fireStateChanged() {
        if (listener != null)
            listener.stateChanged(new ChangeEvent(this));
    }

    private static String defaultName() {
        return bundle.getString("FMT_DefaultName");
    }

    private static String defaultJarName() {
        // The default name joined to the iterator's extension. storeSettings compares the JAR name
        // field against it to detect a change.
        return defaultName() + "." + JarContentsWizardIterator.getExt();
    }

    private String derivedJarName() {
        // Built from the live text of the target name field, so it changes as the user types.
        return targetName.getText() + "." + JarContentsWizardIterator.getExt();
    }

    private void browseRecipeLocation() {
        // Starts in the current folder. Only directories can be chosen, because the JAR name is
        // kept separately.
        JFileChooser fc = new JFileChooser(currentParent);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showDialog (this, bundle.getString("CTL_Select")) == JFileChooser.APPROVE_OPTION) {
            // Only an approved choice changes the folder. current is not rebuilt here, so
            // storeSettings or the next key event builds the file from the new folder.
            currentParent = fc.getSelectedFile();
            generatedJarLocation.setText(currentParent.getPath());
            // Lets storeSettings record the file even when the JAR name is still the default.
            parentDirty = true;
        }
    }

    /**
     * Copies this panel's choices from one JarContent to another. The target file is copied only
     * when the source has one, so a missing file never clears the target. The filter is always
     * copied.
     */
    public void applyChanges(JarContent target, JarContent source) {
        File f = source.getTargetFile();
        if (f != null)
            target.setTargetFile(f);
        target.setFilter(source.getFilter());
    }

    /**
     * While the JAR name is not dirty, it follows the target name plus the extension. current is
     * rebuilt in the current folder to match. For example, typing Lib gives Lib.ext.
     */
    public void handleTargetNameChange () {
        // If the user has manually inputted the JAR file name, then it is dirty.
        // So do not touch the name anymore.
        if (jarNameDirty)
            return;
        generatedJarName.setText(derivedJarName());
        current = new File(currentParent, generatedJarName.getText());
    }

    // Event listeners
    private void targetNameActionPerformed(java.awt.event.ActionEvent evt) {
        // On Enter the name is trimmed. A blank or whitespace-only name becomes the default,
        // selected for replacement. The JAR name is then synced and the listener is notified.
        targetName.setText (targetName.getText ().trim ());
        if (targetName.getText ().equals ("")) {
            // We have a default name.
            targetName.setText (defaultName ());
            targetName.selectAll ();
        }
        handleTargetNameChange ();
        fireStateChanged ();
    }

    private void BrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_BrowseButtonActionPerformed
        browseRecipeLocation ();
    }// GEN-LAST:event_BrowseButtonActionPerformed

    private void generatedJarNameActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_generatedJarNameActionPerformed
    }// GEN-LAST:event_generatedJarNameActionPerformed

    private void generatedJarLocationActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_generatedJarLocationActionPerformed
    }// GEN-LAST:event_generatedJarLocationActionPerformed

    /**
     * Runs after every key release in the name field. An emptied field is refilled with the
     * default at once. Unlike the Enter handler, it does not trim and does not notify the
     * listener.
     */
    final void targetNameKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_targetNameKeyReleased
        if (targetName.getText ().equals (""))
        {
            targetName.setText (defaultName ());
            targetName.selectAll ();
        }
        handleTargetNameChange ();
    }// GEN-LAST:event_targetNameKeyReleased

    final void generatedJarNameKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_generatedJarNameKeyReleased
        // An emptied JAR name field is refilled with the derived name, so current never ends up
        // with an empty file name.
        if (generatedJarName.getText ().equals (""))
        {
            generatedJarName.setText (derivedJarName ());
            generatedJarName.selectAll ();
        }
        current = new File(currentParent, generatedJarName.getText());

        // Decides dirtiness by content, not by keystrokes. Typing a name other than the derived
        // one freezes the JAR name. Typing the derived name again re-links it to the target name.
        if (derivedJarName().equals(current.getName()))
            jarNameDirty = false;
        else
            jarNameDirty = true;
    }// GEN-LAST:event_generatedJarNameKeyReleased

    final void targetNameKeyPressed(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_targetNameKeyPressed
    }// GEN-LAST:event_targetNameKeyPressed

    final void targetNameFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_targetNameFocusLost
    }// GEN-LAST:event_targetNameFocusLost

    final void generatedJarNameKeyPressed(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_generatedJarNameKeyPressed
        // Marks the name dirty as soon as a key goes down. The release handler above then resets
        // the flag if the text still matches the derived name.
        jarNameDirty = true;
    }// GEN-LAST:event_generatedJarNameKeyPressed

    /**
     * Builds a four-row GridBagLayout: target name, JAR name, JAR folder with the Browse button,
     * and filter. Each label is bound to its field.
     */
    private void initComponents() {// GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        jLabel1 = new javax.swing.JLabel();
        targetName = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        generatedJarLocation = new javax.swing.JTextField();
        BrowseButton = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        generatedJarName = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        filtersComboBox = new javax.swing.JComboBox();

        setLayout(new java.awt.GridBagLayout());

        setPreferredSize(new java.awt.Dimension(700, 300));
        setMinimumSize(new java.awt.Dimension(200, 100));
        jLabel1.setText(bundle.getString("CTL_RecipeName"));
        jLabel1.setLabelFor(targetName);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 30, 5);
        add(jLabel1, gridBagConstraints);

        // Enter, key and focus events on the name field are forwarded to the handler methods
        // above.
        targetName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                targetNameActionPerformed(evt);
            }
        });

        targetName.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                targetNameFocusLost(evt);
            }
        });

        targetName.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                targetNameKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                targetNameKeyReleased(evt);
            }
        });

        targetName.getAccessibleContext().setAccessibleDescription(bundle.getString("ACCD_RecipeTargetName"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 30, 15);
        add(targetName, gridBagConstraints);

        jLabel2.setText(bundle.getString("CTL_GeneratedJarLocation"));
        jLabel2.setLabelFor(generatedJarLocation);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 5);
        add(jLabel2, gridBagConstraints);

        // The folder field is read-only, so the folder can change only through the Browse button.
        generatedJarLocation.setEditable(false);
        generatedJarLocation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                generatedJarLocationActionPerformed(evt);
            }
        });

        generatedJarLocation.getAccessibleContext().setAccessibleDescription(bundle.getString("ACCD_RecipeGeneratedJarLocation"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        // RELATIVE leaves the last column of this row free for the Browse button placed next to
        // it.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 100;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 15);
        add(generatedJarLocation, gridBagConstraints);

        BrowseButton.setText(bundle.getString("CTL_Browse"));
        // The mnemonic is the first character of its bundle entry, which therefore must not be
        // empty.
        BrowseButton.setMnemonic(bundle.getString("MNM_Browse").charAt(0));
        BrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BrowseButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 15);
        add(BrowseButton, gridBagConstraints);

        jLabel3.setText(bundle.getString("CTL_GeneratedJarName"));
        jLabel3.setLabelFor(generatedJarName);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 5);
        add(jLabel3, gridBagConstraints);

        // Key events on the JAR name field drive jarNameDirty through the pressed and released
        // handlers.
        generatedJarName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                generatedJarNameActionPerformed(evt);
            }
        });

        generatedJarName.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                generatedJarNameKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                generatedJarNameKeyReleased(evt);
            }
        });

        generatedJarName.getAccessibleContext().setAccessibleDescription(bundle.getString("ACCD_RecipeGeneratedJarName"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 15);
        add(generatedJarName, gridBagConstraints);

        jLabel4.setText(bundle.getString("CTL_Filter"));
        jLabel4.setLabelFor(filtersComboBox);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 5);
        add(jLabel4, gridBagConstraints);

        filtersComboBox.getAccessibleContext().setAccessibleDescription(bundle.getString("ACCD_RecipeFiltersComboBox"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 15);
        add(filtersComboBox, gridBagConstraints);

    }// GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton BrowseButton;
    /**
     * Holds only the file name. Its folder is kept in currentParent and shown in
     * generatedJarLocation.
     */
    private javax.swing.JTextField generatedJarName;
    private javax.swing.JTextField generatedJarLocation;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel1;
    /**
     * The name stored on the wizard in storeSettings. The JAR name is derived from it.
     */
    private javax.swing.JTextField targetName;
    private javax.swing.JComboBox filtersComboBox;
    // End of variables declaration//GEN-END:variables

}
