/*
 * Gives the UNB header's element layout and the map key holding messages by type.
 */
package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.schema.model.Segment

object EdifactSchemaDefs {
  val segUNBv4 = new Segment("UNB", 4, 4, 4, 2, 0, 2, 0, 0, 0, 0, 0)
  val messagesMap = "messages"
}
