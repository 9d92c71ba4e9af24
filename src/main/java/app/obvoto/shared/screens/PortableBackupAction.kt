package app.obvoto.shared.screens

/** A command of the portable backup section. */
enum class PortableBackupAction {
    PREPARE, SAVE_REVIEWED, SAVE_IN_FOLDER, REVIEW, LOAD, LOAD_RECOVERY, AUDIT_REFERENCES, MANAGE_ACCESS,
}
