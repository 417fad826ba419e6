/*
 * Error reporting that a combined name exceeds its allowed maximum length.
 */
package net.sylarel.cli

class FullNameTooLongException(fullName: String, maxLength: Int) : CliException("Combined network and container name should not be longer than $maxLength (actually ${fullName.length})")
