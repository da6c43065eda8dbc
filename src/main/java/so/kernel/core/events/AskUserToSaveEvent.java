/*
 * Carries a save prompt for a document and its visual part, and records the listener's answer as
 * one of four choice codes; every answer method goes through setChoice, so each also consumes the
 * event, and commit with an operation also keeps that operation for getFinalOperation.
 */
package so.kernel.core.events;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;

public class AskUserToSaveEvent extends KernelEvent {

	private static final long serialVersionUID = 3508870540542804399L;

	public static final int CANCEL = 0;
	public static final int NO_COMMIT = 1;
	public static final int COMMIT_WITH_DEFAULT_OPERATION = 2;
	public static final int COMMIT_WITH_GIVEN_OPERATION = 3;

	/**
	 * Starts at -1, which matches none of the four codes, meaning no answer yet.
	 */
	private int choice = -1;
	private Operation operation;
	private final Object frame;

	public AskUserToSaveEvent(Document doc, Object frame) {
		super(doc, EventConstants.ASK_USER_TO_SAVE_ID);
		this.frame = frame;
	}

	public Object getVisualPart() {
		return frame;
	}

	public Document getDocument() {
		return (Document) getSource();
	}

	public int getChoice() {
		return choice;
	}

	/**
	 * The single path for every answer, so storing a choice and calling consume always happen
	 * together.
	 */
	public void setChoice(int choice) {
		this.choice = choice;
		consume();
	}

	public void cancel() {
		setChoice(CANCEL);
	}

	public void doNotCommit() {
		setChoice(NO_COMMIT);
	}

	public void commit() {
		setChoice(COMMIT_WITH_DEFAULT_OPERATION);
	}

	public void commit(Operation op) {
		operation = op;
		setChoice(COMMIT_WITH_GIVEN_OPERATION);
	}

	public Operation getFinalOperation() {
		return operation;
	}
}
