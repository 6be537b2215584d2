package de.callalor.xp.adapter.api.domainvalues;

/**
 * Class contains metainformation about the adapter.
 *
 */
public class AdapterInfo {

    /**
     * Builder to create a AdapterInfo instance.
     */
    public static class AdapterInfoBuilder {

        /**
         * Fields left unset stay null (id, version) or 0 (processingTimeout). build() does not
         * check them.
         */
        private String version;
        private String id;
        private int processingTimeout;

        /**
         * These defaults apply unless a setter is called: status updates and inbound messages are
         * on, the other features are off.
         */
        private boolean supportStatusUpdate = true;
        private boolean supportErrorNotification = false;
        private boolean supportInboundMessage = true;
        private boolean supportInboundMessagePolling = false;
        private boolean supportArchiving = false;

        /**
         * Each call creates a new instance from the current field values. The builder can be
         * reused, and later setter calls do not affect instances built earlier.
         */
        public AdapterInfo build() {
            // Arguments are passed as id then version, matching the constructor's parameter order
            // rather than the order of the field declarations.
            return new AdapterInfo(id, version, processingTimeout, supportStatusUpdate,
                    supportErrorNotification, supportInboundMessage, supportInboundMessagePolling, supportArchiving);
        }

        /**
         * Set the version corresponding to the version of the adapter.
         *
         * @param version the version of the adapter.
         * @return the current builder instance.
         */
        public AdapterInfoBuilder setAdapterVersion(final String version) {
            this.version = version;
            return this;
        }

        /**
         * Set the ID of the adapter.
         *
         * @param id the id of the adapter.
         * @return the current builder instance.
         */
        public AdapterInfoBuilder setAdapterId(final String id) {
            this.id = id;
            return this;
        }

        /**
         * Set the processing timeout.
         *
         * @param processingTimeout the timeout.
         * @return the current builder instance.
         */
        public AdapterInfoBuilder setProcessingTimeout(int processingTimeout) {
            this.processingTimeout = processingTimeout;
            return this;
        }

        /**
         * Set supportStatusUpdate
         * The default value ist true.
         *
         * @param supportStatusUpdate value
         * @return the current builder instance.
         */
        public AdapterInfoBuilder setSupportStatusUpdate(boolean supportStatusUpdate) {
            this.supportStatusUpdate = supportStatusUpdate;
            return this;
        }

        /**
         * Set supportErrorNotification
         * The default value ist false.
         *
         * @param supportErrorNotification value
         * @return the current builder instance.
         */
        public AdapterInfoBuilder setSupportErrorNotification(boolean supportErrorNotification) {
            this.supportErrorNotification = supportErrorNotification;
            return this;
        }

        /**
         * Set supportInboundMessage
         * The default value ist true.
         *
         * @param supportInboundMessage value
         * @return the current builder instance.
         */
        public AdapterInfoBuilder setSupportInboundMessage(boolean supportInboundMessage) {
            this.supportInboundMessage = supportInboundMessage;
            return this;
        }

        /**
         * Set supportInboundMessagePolling
         * The default value ist false.
         *
         * @param supportInboundMessagePolling value
         * @return the current builder instance.
         */
        public AdapterInfoBuilder setSupportInboundMessagePolling(final boolean supportInboundMessagePolling) {
            this.supportInboundMessagePolling = supportInboundMessagePolling;
            return this;
        }

        /**
         * Set supportArchiving
         * The default value ist false.
         *
         * @param supportArchiving value
         * @return the current builder instance.
         */
        public AdapterInfoBuilder setSupportArchiving(boolean supportArchiving) {
            this.supportArchiving = supportArchiving;
            return this;
        }
    }

    /**
     * Return a builder to create a AdapterInfo instance.
     *
     * @return a builder to create a AdapterInfo instance.
     */
    public static AdapterInfoBuilder newBuilder() {
        return new AdapterInfoBuilder();
    }

    /**
     * Private, so instances can only come from the builder. The parameter order here must stay in
     * step with the call in build().
     */
    private AdapterInfo(
            final String id,
            final String version,
            final int processingTimeout,
            final boolean supportStatusUpdate,
            final boolean supportErrorNotification,
            final boolean supportInboundMessage,
            final boolean supportInboundMessagePolling,
            final boolean supportArchiving) {
        this.id = id;
        this.version = version;
        this.processingTimeout = processingTimeout;
        this.supportStatusUpdate = supportStatusUpdate;
        this.supportErrorNotification = supportErrorNotification;
        this.supportInboundMessage = supportInboundMessage;
        this.supportInboundMessagePolling = supportInboundMessagePolling;
        this.supportArchiving = supportArchiving;
    }

    /**
     * All fields are final and have no setters, so an instance never changes after construction.
     */
    private final String version;
    private final String id;
    private final int processingTimeout;
    private final boolean supportStatusUpdate;
    private final boolean supportErrorNotification;
    private final boolean supportInboundMessage;
    private final boolean supportInboundMessagePolling;
    private final boolean supportArchiving;

    public String getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns 0 when the builder's setProcessingTimeout was never called.
     */
    public int getProcessingTimeout() {
        return processingTimeout;
    }

    public boolean isSupportStatusUpdate() {
        return supportStatusUpdate;
    }

    public boolean isSupportErrorNotification() {
        return supportErrorNotification;
    }

    public boolean isSupportInboundMessage() {
        return supportInboundMessage;
    }

    public boolean isSupportInboundMessagePolling() {
        return supportInboundMessagePolling;
    }

    public boolean isSupportArchiving() {
        return supportArchiving;
    }
}
