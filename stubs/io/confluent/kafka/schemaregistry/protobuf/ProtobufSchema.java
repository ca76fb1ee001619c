// Stand-in for Confluent's ProtobufSchema (not served here), with only the members karate-grpc calls:
// it turns wire's parsed .proto elements, and those of their imports, into real protobuf descriptors.
package io.confluent.kafka.schemaregistry.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MessageOptions;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.squareup.wire.schema.Field;
import com.squareup.wire.schema.ProtoType;
import com.squareup.wire.schema.internal.parser.EnumElement;
import com.squareup.wire.schema.internal.parser.FieldElement;
import com.squareup.wire.schema.internal.parser.MessageElement;
import com.squareup.wire.schema.internal.parser.ProtoFileElement;
import com.squareup.wire.schema.internal.parser.TypeElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ProtobufSchema {

    private final ProtoFileElement element;
    private final Map<String, ProtoFileElement> dependencies;
    private final Map<String, FileDescriptor> files = new HashMap<>(); // built on the first toDescriptor

    public ProtobufSchema(ProtoFileElement element, List<?> references, Map<String, ProtoFileElement> dependencies) {
        // references is dropped here, while Confluent's keeps it and returns it from references();
        // imports resolve only through dependencies.
        this.element = element;
        this.dependencies = dependencies;
    }

    public ProtoFileElement rawSchema() {
        return element;
    }

    // name as a .proto writes it: simple, package-qualified, from an imported file, or with a leading dot
    public Descriptor toDescriptor(String name) {
        if (!files.containsKey("")) {
            try {
                build("", element);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        String packageName = element.getPackageName();
        List<String> fullNames = name.startsWith(".") ? List.of(name.substring(1))
                : packageName == null ? List.of(name) : List.of(packageName + "." + name, name);
        for (String fullName : fullNames) {
            for (FileDescriptor file : files.values()) {
                Descriptor found = find(file.getMessageTypes(), fullName);
                if (found != null) {
                    return found;
                }
            }
        }
        throw new IllegalArgumentException("message type not found: " + name);
    }

    private static Descriptor find(List<Descriptor> types, String fullName) {
        for (Descriptor type : types) {
            Descriptor found = type.getFullName().equals(fullName) ? type : find(type.getNestedTypes(), fullName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private FileDescriptor build(String name, ProtoFileElement file) throws Exception {
        if (files.containsKey(name)) {
            return files.get(name);
        }
        FileDescriptorProto.Builder proto = FileDescriptorProto.newBuilder().setName(name);
        if (file.getPackageName() != null) {
            proto.setPackage(file.getPackageName());
        }
        if (file.getSyntax() != null) {
            proto.setSyntax(file.getSyntax().toString());
        }
        List<FileDescriptor> imported = new ArrayList<>();
        List<String> imports = new ArrayList<>(file.getImports());
        imports.addAll(file.getPublicImports());
        for (String dep : imports) {
            if (dependencies.containsKey(dep)) {
                if (file.getPublicImports().contains(dep)) { // its types are seen by whoever imports this file
                    proto.addPublicDependency(proto.getDependencyCount());
                }
                proto.addDependency(dep);
                imported.add(build(dep, dependencies.get(dep)));
            }
        }
        addTypes(file.getTypes(), proto::addMessageType, proto::addEnumType);
        FileDescriptor built = FileDescriptor.buildFrom(proto.build(), imported.toArray(new FileDescriptor[0]));
        files.put(name, built);
        return built;
    }

    private static void addTypes(List<TypeElement> types, Consumer<DescriptorProto> messages, Consumer<EnumDescriptorProto> enums) {
        for (TypeElement type : types) {
            if (type instanceof MessageElement) {
                messages.accept(message((MessageElement) type));
            } else {
                enums.accept(enumType((EnumElement) type));
            }
        }
    }

    private static DescriptorProto message(MessageElement message) {
        DescriptorProto.Builder proto = DescriptorProto.newBuilder().setName(message.getName());
        addTypes(message.getNestedTypes(), proto::addNestedType, proto::addEnumType);
        for (FieldElement element : message.getFields()) {
            ProtoType type = ProtoType.get(element.getType());
            boolean repeated = type.isMap() || element.getLabel() == Field.Label.REPEATED;
            if (type.isMap()) { // a repeated entry message, as protoc makes it
                String entry = Character.toUpperCase(element.getName().charAt(0)) + element.getName().substring(1) + "Entry";
                proto.addNestedType(DescriptorProto.newBuilder().setName(entry)
                        .addField(field("key", 1, type.getKeyType()))
                        .addField(field("value", 2, type.getValueType()))
                        .setOptions(MessageOptions.newBuilder().setMapEntry(true)));
                type = ProtoType.get(entry);
            }
            FieldDescriptorProto.Builder field = field(element.getName(), element.getTag(), type);
            if (repeated) {
                field.setLabel(FieldDescriptorProto.Label.LABEL_REPEATED);
            }
            proto.addField(field);
        }
        return proto.build();
    }

    // a message or enum type is left to protobuf to resolve, from the field's scope outwards
    private static FieldDescriptorProto.Builder field(String name, int number, ProtoType type) {
        FieldDescriptorProto.Builder field = FieldDescriptorProto.newBuilder().setName(name).setNumber(number);
        return type.isScalar() ? field.setType(FieldDescriptorProto.Type.valueOf("TYPE_" + type.toString().toUpperCase()))
                : field.setTypeName(type.toString());
    }

    private static EnumDescriptorProto enumType(EnumElement element) {
        EnumDescriptorProto.Builder proto = EnumDescriptorProto.newBuilder().setName(element.getName());
        element.getConstants().forEach(c -> proto.addValue(EnumValueDescriptorProto.newBuilder().setName(c.getName()).setNumber(c.getTag())));
        return proto.build();
    }

}
