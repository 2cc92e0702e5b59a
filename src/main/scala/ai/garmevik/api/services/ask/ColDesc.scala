/*
 * Table domain, name, column attributes and sample data; column-description calls return it with
 * comments filled.
 */
package ai.garmevik.api.services.ask

import ai.garmevik.schema.model.TableAttribute

case class ColDesc(
  domain: String,
  table: String,
  columns: List[TableAttribute],
  data: String
)
