/*
 * Shows a dialog where the user edits a proposed filename and picks one of four type labels from a
 * spinner, then posts the text and the chosen position back through a Message the caller supplies.
 * The constructor builds the label list, preselects the fourth entry and fills the name field. The
 * save listener fills the Message, sends it and closes the dialog, while cancel only closes it.
 * updateFilename runs once during construction and again on each spinner selection, using
 * selectedTypeIndex to remember which label the last check compared against.
 */
package com.belvalin.audiocutter.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvalin.audioconverter.R;

import java.util.ArrayList;

public class FileSaveDialog extends Dialog {

	private EditText filenameField;
	private Spinner typeSpinner;
	private String baseName;
	private int selectedTypeIndex;
	private Message replyMessage;
	private ArrayList<String> typeNames;

	public FileSaveDialog(Context context, Resources resources, String suggestedName, Message reply) {
		super(context);
		setContentView(R.layout.file_save);
		setTitle(resources.getString(R.string.file_save_title));
		typeNames = new ArrayList<>();
		typeNames.add(resources.getString(R.string.type_music));
		typeNames.add(resources.getString(R.string.type_alarm));
		typeNames.add(resources.getString(R.string.type_notification));
		typeNames.add(resources.getString(R.string.type_ringtone));
		filenameField = (EditText) findViewById(R.id.filename);
		baseName = suggestedName;
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, typeNames);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner = (Spinner) findViewById(R.id.ringtone_type);
		typeSpinner.setAdapter(typeAdapter);

		// Index 3 is the fourth label added above, the ringtone string. selectedTypeIndex is set
		// to match, so the first selection-triggered check compares against that label.
		typeSpinner.setSelection(3);
		selectedTypeIndex = 3;
		// Passing false skips the modified-name check, so the field is always filled when the
		// dialog opens.
		updateFilename(false);

		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateFilename(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.save).setOnClickListener(saveListener);
		findViewById(R.id.cancel).setOnClickListener(cancelListener);

		replyMessage = reply;
	}

	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// obj receives the field's Editable rather than a String, and arg1 is the spinner
			// position, 0 to 3 in the order the labels were added.
			replyMessage.obj = filenameField.getText();
			replyMessage.arg1 = typeSpinner.getSelectedItemPosition();
			replyMessage.sendToTarget();
			dismiss();
		}
	};
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
		}
	};

	/**
	 * With keepIfModified true, the method returns early unless the field equals baseName + " " +
	 * the label at selectedTypeIndex. With base "clip" and a label "X", only the exact text "clip
	 * X" is replaced.
	 */
	private void updateFilename(boolean keepIfModified) {
		if (keepIfModified) {
			Editable filename = filenameField.getText();
			String modified = baseName + " " + typeNames.get(selectedTypeIndex);
			if (!modified.contentEquals(filename)) {
				return;
			}
		}

		// The type does not affect the proposed name, so every refresh writes base + "_trimmed".
		filenameField.setText(baseName + "_trimmed");
		filenameField.setSelection(filenameField.getText().toString().length());

		// Records the current position, so the next selection compares against the newly chosen
		// label.
		this.selectedTypeIndex = typeSpinner.getSelectedItemPosition();
	}
}
