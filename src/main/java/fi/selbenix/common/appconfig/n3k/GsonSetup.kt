/*
 * Wires the layout specification's custom readers into a GsonBuilder. Nested values go through
 * context.deserialize, so one adapter relies on another being registered: ColorVariants goes
 * through Color, and paddings and text styles go through ExpressionTreeNode.
 * LayoutNodeDeserializer picks a node kind by key and delegates the node's body back to Gson.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

/**
 * Registers the readers of the layout specification's sealed and keyed types.
 */
fun registerTypeAdapters(builder: GsonBuilder): GsonBuilder {
    // Returns the same builder for chaining, and Gson only uses these adapters if it is created
    // after this call.
    return builder
        .registerTypeAdapter(ChildLayout::class.java, ChildLayoutDeserializer())
        .registerTypeAdapter(FlowAlignment::class.java, FlowAlignmentDeserializer())
        .registerTypeAdapter(ExpressionOperator::class.java, ExpressionOperatorDeserializer())
        .registerTypeAdapter(ExpressionTreeNode::class.java, ExpressionTreeNodeDeserializer())
        .registerTypeAdapter(TemplateBody::class.java, TemplateBodyDeserializer())
        .registerTypeAdapter(Color::class.java, JsonDeserializer { json, _, _ ->
            Color.parse(json.asString) ?: throw JsonParseException("Invalid color $json")
        })
        .registerTypeAdapter(ColorVariants::class.java, JsonDeserializer { json, _, context ->
            if (json.isJsonPrimitive) {
                // A bare string serves both modes, e.g. "#FFFFFF" gives the same light and dark
                // colour. An invalid string throws through the Color adapter.
                context.deserialize<Color>(json, Color::class.java).let { ColorVariants(it, it) }
            } else {
                val obj = json.asJsonObject
                ColorVariants(context.deserialize(obj.get("light"), Color::class.java), context.deserialize(obj.get("dark"), Color::class.java))
            }
        })
        .registerTypeAdapter(TextStyleValue.ColorValue::class.java, JsonDeserializer { json, _, context ->
            val obj = json.asJsonObject
            // "ref" wins over "value", so exactly one of the two constructor arguments is
            // non-null.
            obj.get("ref")?.let { TextStyleValue.ColorValue(null, TextStyleValue.ColorValue.Ref(it.asString)) }
                ?: TextStyleValue.ColorValue(TextStyleValue.ColorValue.Value(context.deserialize(obj.get("value"), ColorVariants::class.java)), null)
        })
        .registerTypeAdapter(TextStyle::class.java, JsonDeserializer { json, _, context ->
            val obj = json.asJsonObject
            // Without "expression" or "value", the whole object is read as the style, e.g.
            // {"size": 12}.
            obj.get("expression")?.let { TextStyle.Expression(context.deserialize(it, ExpressionTreeNode::class.java)) }
                ?: TextStyle.Value(context.deserialize(obj.get("value") ?: obj, TextStyleValue::class.java))
        })
        .registerTypeAdapter(ParsedPadding::class.java, JsonDeserializer { json, _, context ->
            if (json.isJsonPrimitive) {
                // A bare number means points, e.g. 8 gives Value(8.0, PT).
                ParsedPadding.Value(json.asDouble, SizeUnit.PT)
            } else {
                val obj = json.asJsonObject
                // "expr" wins; otherwise "amount" is required and the unit defaults to PT when
                // absent.
                obj.get("expr")?.let { ParsedPadding.Expression(context.deserialize(it, ExpressionTreeNode::class.java)) }
                    ?: ParsedPadding.Value(obj.get("amount").asDouble, context.deserialize(obj.get("unit"), SizeUnit::class.java) ?: SizeUnit.PT)
            }
        })
        .registerTypeAdapter(ElementPadding::class.java, JsonDeserializer { json, _, context ->
            val obj = json.asJsonObject
            // Throws when the key is missing, so every form must give all of its keys.
            fun pad(key: String): ParsedPadding = context.deserialize(obj.get(key) ?: throw JsonParseException("Missing padding $key in $json"), ParsedPadding::class.java)
            when {
                // "all" wins over the other keys. {"horizontal": 4} alone throws, because
                // "vertical" is then required too.
                obj.has("all") -> ElementPadding.Single(pad("all"))
                obj.has("horizontal") || obj.has("vertical") -> ElementPadding.Directional(pad("horizontal"), pad("vertical"))
                else -> ElementPadding.AllSides(pad("top"), pad("left"), pad("bottom"), pad("right"))
            }
        })
        .registerTypeAdapter(LayoutNode::class.java, LayoutNodeDeserializer())
}

/**
 * The first key found in a fixed order decides the kind, so {"text": .., "image": ..} becomes a
 * Text node. The value of "spacer" is ignored.
 */
private class LayoutNodeDeserializer : JsonDeserializer<LayoutNode> {
    override fun deserialize(json: JsonElement, typeOfT: java.lang.reflect.Type?, context: JsonDeserializationContext): LayoutNode {
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for LayoutNode, got $json")
        }
        // Returns null when the key is absent, which moves the check on to the next kind.
        fun <T> node(key: String, type: Class<T>): T? = json.get(key)?.let { context.deserialize(it, type) }
        node("styling", StylingContentNode::class.java)?.let { return LayoutNode.StylingContent(it) }
        node("container", ContainerContentNode::class.java)?.let { return LayoutNode.ContainerContent(it) }
        node("rectangle", RectangleNode::class.java)?.let { return LayoutNode.Rectangle(it) }
        node("text", TextNode::class.java)?.let { return LayoutNode.Text(it) }
        node("forEach", ForEachNode::class.java)?.let { return LayoutNode.ForEach(it) }
        node("fragment", FragmentNode::class.java)?.let { return LayoutNode.Fragment(it) }
        node("image", ImageNode::class.java)?.let { return LayoutNode.Image(it) }
        if (json.has("spacer")) return LayoutNode.Spacer
        throw JsonParseException("Unrecognized LayoutNode type $json")
    }
}
