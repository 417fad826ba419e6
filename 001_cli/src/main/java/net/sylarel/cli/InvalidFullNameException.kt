/*
 * Error naming the combined name and the regex it fails.
 */
package net.sylarel.cli

class InvalidFullNameException(fullName: String, fullNameRegex: String): CliException("Combined network and container name $fullName should conform to $fullNameRegex")
