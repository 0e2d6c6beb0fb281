package com.evmetor.ui.document_details.listitem;

/**
 * One value per row kind. Rows of the same kind may be handed each other's recycled views.
 */
public enum ListItem$Type {
	TYPE,
	MAIN,
	LABEL,
	ABSTRACT,
	TAGS,
	IDENTIFIER,
	URL,
	SPACE,
	FILE,
	ADD_FILE
}
