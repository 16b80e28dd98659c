/*
 * The exception every engine part throws; its code becomes the "error" of a reply.
 */
package nordic.core

class Fault(val code: String) : Exception(code)
