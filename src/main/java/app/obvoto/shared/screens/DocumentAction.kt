package app.obvoto.shared.screens

/** A row of the document actions sheet. */
enum class DocumentAction { RENAME, DETAILS, OPEN_WITH, DELETE }
