// Stand-in for com.softwaremill.sttp.tapir:tapir-openapi-docs_2.13 at 1.11 (not served here): builds the
// sttp.apispec.openapi model of tapir endpoints: one operation per endpoint (method, operationId from the endpoint
// name, summary, description, tags), path/query/header/cookie parameters, request and response bodies per media type,
// with JSON schemas converted from the tapir schemas (inline; recursive types go to components).
package sttp.tapir.docs.openapi

import sttp.apispec.{ExampleSingleValue, Schema => ASchema, SchemaLike, SchemaType => ASchemaType}
import sttp.apispec.openapi.{
  Components,
  Info,
  MediaType => AMediaType,
  OpenAPI,
  Operation,
  Parameter,
  ParameterIn,
  PathItem,
  RequestBody,
  Response,
  Responses,
  ResponsesCodeKey,
  ResponsesDefaultKey
}
import sttp.model.{Method, StatusCode}
import sttp.tapir.internal._
import sttp.tapir.{AnyEndpoint, Codec, CodecFormat, EndpointIO, EndpointInput, EndpointOutput, Schema => TSchema, SchemaType => TSchemaType, Validator}

import scala.collection.immutable.ListMap
import scala.collection.mutable

trait OpenAPIDocsInterpreter {

  def toOpenAPI(es: Iterable[AnyEndpoint], title: String, version: String): OpenAPI =
    toOpenAPI(es, Info(title = title, version = version))

  def toOpenAPI(es: Iterable[AnyEndpoint], info: Info): OpenAPI = {
    val schemas = new OpenAPISchemas
    val withPaths = es.foldLeft(OpenAPI(info = info)) { (doc, e) =>
      val (path, method, operation) = OpenAPIEndpoint(e, schemas)
      doc.addPathItem(path, OpenAPIEndpoint.pathItem(method, operation))
    }
    if (schemas.components.isEmpty) withPaths
    else withPaths.components(Components(schemas = ListMap(schemas.components.toSeq: _*)))
  }
}

object OpenAPIDocsInterpreter {
  def apply(): OpenAPIDocsInterpreter = new OpenAPIDocsInterpreter {}
}

private[openapi] object OpenAPIEndpoint {

  def pathItem(method: Method, op: Operation): PathItem = method match {
    case Method.PUT     => PathItem(put = Some(op))
    case Method.POST    => PathItem(post = Some(op))
    case Method.DELETE  => PathItem(delete = Some(op))
    case Method.OPTIONS => PathItem(options = Some(op))
    case Method.HEAD    => PathItem(head = Some(op))
    case Method.PATCH   => PathItem(patch = Some(op))
    case Method.TRACE   => PathItem(trace = Some(op))
    case _              => PathItem(get = Some(op))
  }

  def apply(e: AnyEndpoint, schemas: OpenAPISchemas): (String, Method, Operation) = {
    val path = e.showPathTemplate(showQueryParam = None, showNoPathAs = "/", showPathsAs = None, showQueryParamsAs = None)
    // Auth inputs are left out here, and the stub emits no security requirements or security
    // schemes; tapir's interpreter documents authentication inputs as security schemes.
    val inputs = e.asVectorOfBasicInputs(includeAuth = false)

    var pathIndex = 0
    val parameters = inputs.flatMap {
      case p: EndpointInput.PathCapture[_] if !p.codec.schema.hidden =>
        pathIndex += 1
        Some(param(p.name.getOrElse(s"param$pathIndex"), ParameterIn.Path, p.codec, p.info.description, schemas, required = true))
      case q: EndpointInput.Query[_] if !q.codec.schema.hidden =>
        Some(param(q.name, ParameterIn.Query, q.codec, q.info.description, schemas, !q.codec.schema.isOptional))
      case h: EndpointIO.Header[_] if !h.codec.schema.hidden =>
        Some(param(h.name, ParameterIn.Header, h.codec, h.info.description, schemas, !h.codec.schema.isOptional))
      case c: EndpointInput.Cookie[_] if !c.codec.schema.hidden =>
        Some(param(c.name, ParameterIn.Cookie, c.codec, c.info.description, schemas, !c.codec.schema.isOptional))
      case _ => None
    }

    val bodies = inputs.flatMap(bodyContent(_, schemas))
    val requestBody =
      if (bodies.isEmpty) None
      else Some(Right(RequestBody(content = ListMap(bodies.map { case (mt, m, _) => mt -> m }: _*), required = Some(bodies.exists(_._3)))))

    val responses = outputResponses(e.output, StatusCode.Ok, schemas) ++ outputResponses(e.errorOutput, StatusCode.BadRequest, schemas, isError = true)

    // The operationId is the endpoint's name, or absent when it has none; tapir's interpreter by
    // default generates one from the method and path for unnamed endpoints.
    val operation = Operation(
      tags = e.info.tags.toList,
      summary = e.info.summary,
      description = e.info.description,
      operationId = e.info.name,
      parameters = parameters.map(Right(_)).toList,
      requestBody = requestBody,
      responses = Responses(ListMap(responses: _*)),
      deprecated = if (e.info.deprecated) Some(true) else None
    )
    (path, e.method.getOrElse(Method.GET), operation)
  }

  private def param(
    name: String,
    in: ParameterIn,
    codec: Codec[_, _, _],
    description: Option[String],
    schemas: OpenAPISchemas,
    required: Boolean
  ): Parameter =
    Parameter(
      name = name,
      in = in,
      description = description.orElse(codec.schema.description),
      required = Some(required),
      schema = Some(schemas(codec.schema))
    )

  private def mediaTypeKey(codec: Codec[_, _, _ <: CodecFormat]): String = codec.format.mediaType.noCharset.toString()

  /** (media type, content, required) of a body input or output. */
  private def bodyContent(b: EndpointTransputLike, schemas: OpenAPISchemas): Vector[(String, AMediaType, Boolean)] = b match {
    case body: EndpointIO.Body[_, _] =>
      Vector((mediaTypeKey(body.codec), AMediaType(schema = Some(schemas(body.codec.schema))), !body.codec.schema.isOptional))
    case s: EndpointIO.StreamBodyWrapper[_, _] =>
      Vector(
        (
          s.wrapped.codec.format.mediaType.noCharset.toString(),
          AMediaType(schema = Some(ASchema(`type` = Some(List(ASchemaType.String)), format = Some("binary")))),
          true
        )
      )
    case o: EndpointIO.OneOfBody[_, _] =>
      o.variants.toVector.flatMap(v => v.body.fold(bodyContent(_, schemas), bodyContent(_, schemas)))
    case _ => Vector.empty
  }

  private type EndpointTransputLike = Any

  private def outputResponses(
    output: EndpointOutput[_],
    defaultCode: StatusCode,
    schemas: OpenAPISchemas,
    isError: Boolean = false
  ): List[(sttp.apispec.openapi.ResponsesKey, Either[sttp.apispec.openapi.Reference, Response])] = {
    val variants = output.asBasicOutputsList
    val byKey = mutable.LinkedHashMap[sttp.apispec.openapi.ResponsesKey, Response]()
    variants.filterNot(outputs => isError && outputs.isEmpty).foreach { outputs =>
      val fixed = outputs.collectFirst { case s: EndpointOutput.FixedStatusCode[_] => s.statusCode }
      val documented = outputs.collectFirst { case s: EndpointOutput.StatusCode[_] => s.documentedCodes.keys.collect { case Left(c) => c }.toList }
      val keys: List[sttp.apispec.openapi.ResponsesKey] = fixed match {
        case Some(c) => List(ResponsesCodeKey(c.code))
        case None =>
          documented match {
            case Some(codes) if codes.nonEmpty => codes.map(c => ResponsesCodeKey(c.code))
            case Some(_)                       => List(ResponsesDefaultKey)
            case None                          => if (isError) List(ResponsesDefaultKey) else List(ResponsesCodeKey(defaultCode.code))
          }
      }
      val content = outputs.flatMap(bodyContent(_, schemas))
      val description = outputs.flatMap {
        case b: EndpointIO.Body[_, _] => b.info.description
        case _                        => None
      }.headOption
      keys.foreach { key =>
        val previous = byKey.getOrElse(key, Response(description = description.getOrElse(key match {
          case ResponsesCodeKey(c) => StatusCode(c).toString()
          case _                   => ""
        })))
        byKey(key) = previous.copy(content = previous.content ++ content.map { case (mt, m, _) => mt -> m })
      }
    }
    if (!isError && byKey.isEmpty) byKey(ResponsesCodeKey(defaultCode.code)) = Response(description = "")
    byKey.toList.map { case (k, r) => k -> Right(r) }
  }
}

/** Converts tapir schemas to JSON schemas. A named schema met again inside itself (or a tapir SRef) becomes a
  * `#/components/schemas/<name>` reference, and its full form is kept in components.
  */
private[openapi] class OpenAPISchemas {
  val components: mutable.LinkedHashMap[String, SchemaLike] = mutable.LinkedHashMap()
  private val referenced = mutable.Set[String]()

  private def key(name: TSchema.SName): String =
    (name.fullName.split('.').last :: name.typeParameterShortNames).mkString("_")

  private def ref(name: TSchema.SName): ASchema = {
    referenced += key(name)
    ASchema($ref = Some(s"#/components/schemas/${key(name)}"))
  }

  def apply(schema: TSchema[_]): ASchema = convert(schema, Set.empty)

  private def typed(t: ASchemaType): ASchema = ASchema(`type` = Some(List(t)))

  private def enumValues(v: Validator[_]): Option[List[ExampleSingleValue]] = v match {
    case Validator.Enumeration(values, encode, _) =>
      Some(values.map(x => ExampleSingleValue(encode.asInstanceOf[Option[Any => Option[Any]]].flatMap(_(x)).getOrElse(x.toString))))
    case Validator.All(vs) => vs.iterator.map(enumValues).collectFirst { case Some(e) => e }
    case _                 => None
  }

  /**
   * Named schemas are inlined here and reach components only when met again inside themselves;
   * tapir's interpreter puts named object schemas in components and refers to them by $ref
   * wherever they are used.
   */
  private def convert(schema: TSchema[_], inProgress: Set[String]): ASchema = {
    schema.name.map(key) match {
      case Some(k) if inProgress.contains(k) => ref(schema.name.get)
      case nameKey =>
        val nested = inProgress ++ nameKey
        val base: ASchema = schema.schemaType match {
          case TSchemaType.SString()   => typed(ASchemaType.String)
          case TSchemaType.SInteger()  => typed(ASchemaType.Integer)
          case TSchemaType.SNumber()   => typed(ASchemaType.Number)
          case TSchemaType.SBoolean()  => typed(ASchemaType.Boolean)
          case TSchemaType.SBinary()   => typed(ASchemaType.String).copy(format = Some("binary"))
          case TSchemaType.SDate()     => typed(ASchemaType.String).copy(format = Some("date"))
          case TSchemaType.SDateTime() => typed(ASchemaType.String).copy(format = Some("date-time"))
          case o: TSchemaType.SOption[_, _] => convert(o.element, nested)
          case a: TSchemaType.SArray[_, _]  => typed(ASchemaType.Array).copy(items = Some(convert(a.element, nested)))
          case p: TSchemaType.SProduct[_] =>
            typed(ASchemaType.Object).copy(
              properties = ListMap(p.fields.map(f => f.name.encodedName -> (convert(f.schema, nested): SchemaLike)): _*),
              required = p.required.map(_.encodedName)
            )
          case p: TSchemaType.SOpenProduct[_, _] =>
            typed(ASchemaType.Object).copy(
              properties = ListMap(p.fields.map(f => f.name.encodedName -> (convert(f.schema, nested): SchemaLike)): _*),
              additionalProperties = Some(convert(p.valueSchema, nested))
            )
          case c: TSchemaType.SCoproduct[_] => ASchema(oneOf = c.subtypes.map(s => convert(s, nested): SchemaLike))
          case r: TSchemaType.SRef[_]       => ref(r.name)
        }
        val result = base.copy(
          description = schema.description.orElse(base.description),
          format = schema.format.orElse(base.format),
          deprecated = if (schema.deprecated) Some(true) else None,
          `enum` = enumValues(schema.validator).orElse(base.`enum`)
        )
        nameKey.foreach { k =>
          if (referenced.contains(k) && !components.contains(k)) components(k) = result
        }
        result
    }
  }
}
