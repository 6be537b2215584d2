/*
 * Converts an OutboundMessage into a protocol message by copying its transfer id, payload size and
 * metadata into properties, all inside the private constructor. The builder collects the message
 * and a sync-reply flag, and build hands both to that constructor. The flag decides the protocol
 * type passed to the superclass. Adapter properties are written first, then metadata fields, then
 * the processing directives as one named map. Building without a message throws a
 * NullPointerException carrying the text "OutboundMessage is required".
 */
package de.callalor.xp.adapter.api.internal.messages;

import de.callalor.xp.adapter.api.domainvalues.MessageType;
import de.callalor.xp.adapter.api.domainvalues.OutboundMetaData;
import de.callalor.xp.adapter.api.domainvalues.ProcessingDirective;
import de.callalor.xp.adapter.api.domainvalues.TransferId;
import de.callalor.xp.adapter.api.internal.AdapterPropertiesEnum;
import de.callalor.xp.adapter.api.internal.MetaDataPropertiesEnum;
import de.callalor.xp.adapter.api.messages.OutboundMessage;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Protocol outbound message.
 */
public class ProtocolOutboundMessage extends ProtocolMessage {

    /**
     * Builds a new <code>ProtocolOutboundMessage</code>.
     */
    public static class ProtocolOutboundMessageBuilder {

        private OutboundMessage outboundMessage;
        /**
         * Defaults to false, so a builder whose setSyncReply is never called produces a plain
         * OutboundMessage type.
         */
        private boolean syncReply;

        public ProtocolOutboundMessageBuilder setOutboundMessage(final OutboundMessage outboundMessage) {
            this.outboundMessage = outboundMessage;
            return this;
        }

        public ProtocolOutboundMessageBuilder setSyncReply(final boolean syncReply) {
            this.syncReply = syncReply;
            return this;
        }

        /**
         * Will build a <code>ProtocolOutboundMessage</code> from the provided parameters.
         *
         * @return a new <code>ProtocolOutboundMessage</code> instance.
         */
        public ProtocolOutboundMessage build() {
            return new ProtocolOutboundMessage(outboundMessage, syncReply);
        }
    }

    /**
     * Creates a new <code>ProtocolOutboundMessageBuilder</code>.
     *
     * @return a new <code>ProtocolOutboundMessageBuilder</code>.
     */
    public static ProtocolOutboundMessageBuilder createBuilder() {
        return new ProtocolOutboundMessageBuilder();
    }

    private ProtocolOutboundMessage(final OutboundMessage outboundMessage, final boolean syncReply) {
        // The type is chosen from the flag: true gives SyncOutboundMessage and false gives
        // OutboundMessage. The superclass call must come first, so the null check runs only after
        // it.
        super(syncReply ? ProtocolMessageTypeEnum.SyncOutboundMessage : ProtocolMessageTypeEnum.OutboundMessage);
        Objects.requireNonNull(outboundMessage, "OutboundMessage is required");

        final OutboundMetaData outboundMetaData = outboundMessage.getOutboundMetaData();
        // 1. set all Adapter property / value pairs
        setProperty(AdapterPropertiesEnum.TRANSFER_ID.toString(),
                    outboundMessage.getTransferId() == null ? TransferId.generate().getStringValue() : outboundMessage.getTransferId().getStringValue());

        // The payload size goes under the content-length key. The transfer id set just above falls
        // back to a fresh random id when the message has none, so two builds from the same id-less
        // message get different ids.
        setDomainValueProperty(AdapterPropertiesEnum.CONTENT_LENGTH, outboundMetaData.getPayloadSize());

        // 2. set all MetaData property / value pairs
        setDomainValueProperty(MetaDataPropertiesEnum.MESSAGE_ID, outboundMetaData.getMessageId());
        setDomainValueProperty(MetaDataPropertiesEnum.CONVERSATION_ID, outboundMetaData.getConversationId());
        setDomainValueProperty(MetaDataPropertiesEnum.SEQUENCE_NUMBER, outboundMetaData.getSequenceNumber());
        setDomainValueProperty(MetaDataPropertiesEnum.SENDER_ID, outboundMetaData.getSenderId());
        setDomainValueProperty(MetaDataPropertiesEnum.RECEIVER_ID, outboundMetaData.getReceiverId());
        setDomainValueProperty(MetaDataPropertiesEnum.CREATION_TIME, outboundMetaData.getCreationTime());
        setDomainValueProperty(MetaDataPropertiesEnum.FILENAME, outboundMetaData.getOriginalFilename());
        setDomainValueProperty(MetaDataPropertiesEnum.LOG_INFO, outboundMetaData.getLogInfo());
        // The five type-derived keys are written only when a message type is present; without one,
        // none of them is set.
        final MessageType messageType = outboundMetaData.getMessageType();
        if (messageType != null) {
            setDomainValueProperty(MetaDataPropertiesEnum.MESSAGE_TYPE, messageType.getName());
            setDomainValueProperty(MetaDataPropertiesEnum.MESSAGE_VERSION, messageType.getVersion());
            setDomainValueProperty(MetaDataPropertiesEnum.SCHEMA_SET, messageType.getSchemaSet());
            setDomainValueProperty(MetaDataPropertiesEnum.MESSAGE_TYPE_DISPLAY_NAME, messageType.getDisplayName());
            setDomainValueProperty(MetaDataPropertiesEnum.MIME_TYPE, messageType.getMimeType());
        }
        // The TreeMap keeps directives sorted by name. If two directives share a name, the one
        // iterated later overwrites the earlier value.
        final Map<String, String> processingDirectives = new TreeMap<>();
        for (final ProcessingDirective processingDirective : outboundMetaData.getProcessingDirectives().values()) {
            processingDirectives.put(processingDirective.getName(), processingDirective.getValue());
        }
        // All directives are passed together under the single processing-directive key rather than
        // as one call each.
        setProperties(MetaDataPropertiesEnum.PROCESSING_DIRECTIVE, processingDirectives);
    }
}
