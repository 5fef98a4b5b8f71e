/*
 * Map keys for a parsed interchange's header, delimiters and generated acknowledgements.
 */
package com.garletia.flatfile.schema

object SchemaJavaValues {
  val interchangeKey = "interchange"
  val delimiterCharacters = "delimiters"
  val functionalAcksGenerated = "functionalAcks"
}
