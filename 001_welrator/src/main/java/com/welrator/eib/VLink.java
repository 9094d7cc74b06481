/*
 * VLink joins a producer end (source object plus an optional IO node name) to a consumer end
 * (destination object plus an optional IO node name), and resolves both ends to EibVirtualProducer
 * and EibVirtualConsumer each time they are asked for, through getSrc and getDst. A null or empty
 * node name means the endpoint object is itself the producer or consumer, or, for a device, its ""
 * node. Registration calls createLink, which attaches the consumer to the producer with the stored
 * converter and polling flag, and unregistration detaches them. The converter and polling setters
 * pass changes to the consumer only while the producer lists it. Polling is kept to one producer
 * per consumer.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.io.Serializable;
import java.util.Iterator;

/**
 * VLink - represents Link between two Virtual Ports - producer and consumer.
 *
 */
@SuppressWarnings("serial")
public class VLink extends EibObjLink
{
    protected static final Logger log = Logger.getLogger(VLink.class);

    /** ID of source IONode - if srcId is VirtualDevice */
    protected String producerIONode = null;

    /** ID of destination IONode - if dstId is VirtualDevice */
    protected String consumerIONode = null;

    /** Converter */
    protected EibVirtualConverter converter = null;

    /** Enable Polling */
    protected boolean enablePolling = false;

    /** User Object */
    protected Serializable userContext = null;

    /**
     * Both IODefs must be non-null and attached to a device, because their devices' ids are read
     * before the node ids are stored.
     */
    public VLink(EibVirtualDevice.IODef producer, EibVirtualDevice.IODef consumer)
    {
        super(producer.getVirtualDevice().getId(), consumer.getVirtualDevice().getId());

        producerIONode = producer.getId();
        consumerIONode = consumer.getId();
    }

    /**
     * Same as the IODef constructor above, but the link id is passed in explicitly.
     */
    public VLink(int id, EibVirtualDevice.IODef producer, EibVirtualDevice.IODef consumer)
    {
        super(id, producer.getVirtualDevice().getId(), consumer.getVirtualDevice().getId());

        producerIONode = producer.getId();
        consumerIONode = consumer.getId();
    }

    /**
     * Empty node names send every lookup down the default path, where the source or destination
     * object is used directly.
     */
    public VLink(int id, ObjId producer, ObjId consumer)
    {
        super(id, producer, consumer);

        producerIONode = "";
        consumerIONode = "";
    }

    public VLink(ObjId producer, ObjId consumer)
    {
        super(producer, consumer);
        producerIONode = "";
        consumerIONode = "";
    }

    /**
     * The node names are stored as given; null is later treated the same as "" by every getter, by
     * compareTo and by the display methods.
     */
    public VLink(int id, ObjId producer, String _producerIONode, ObjId consumer, String _consumerIONode)
    {
        super(id, producer, consumer);

        producerIONode = _producerIONode;
        consumerIONode = _consumerIONode;
    }

    public VLink(ObjId producer, String _producerIONode, ObjId consumer, String _consumerIONode)
    {
        super(producer, consumer);

        producerIONode = _producerIONode;
        consumerIONode = _consumerIONode;
    }

    /**
     * Resolution depends on the node name: with an empty name, a source that is already a producer
     * is returned, a device yields its "" producer, and anything else is logged and gives null.
     * With a named node, only a device can resolve it. For example, node "x" on a non-device
     * source returns null and logs nothing.
     */
    public EibVirtualProducer getProducer()
    {
        EibObj src = getSrc();
        if (src == null) return null;

        if (producerIONode == null || producerIONode.length() == 0)
        {
            if (src instanceof EibVirtualProducer)
            {
                return (EibVirtualProducer)src;
            }

            if (src instanceof EibVirtualDevice)
            {
                return ((EibVirtualDevice)src).getProducer("");
            }

            log.error("The Src EibObj is nor VirtualProducer nor VirtualDevice!");
            return null;
        }

        // A named node can only be looked up on a device, so any other source type quietly gives
        // null.
        if (src instanceof EibVirtualDevice)
        {
            return ((EibVirtualDevice)src).getProducer(producerIONode);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the source only when it is a device, whatever the node name is.
     */
    public EibVirtualDevice getProducerVDevice()
    {
        EibObj src = getSrc();
        if (src == null) return null;

        if (src instanceof EibVirtualDevice)
        {
            return (EibVirtualDevice)src;
        }

        return null;
    }

    /**
     * A null node name is looked up as "", which matches the default node used by getProducer.
     */
    public EibVirtualDevice.IODef getProducerIODef()
    {
        final EibVirtualDevice vdev = getProducerVDevice();
        if (vdev == null) return null;

        String nodeName = "";
        if (producerIONode != null) nodeName = producerIONode;

        return vdev.getIODef(nodeName);
    }

    /**
     * Returns null when the producer cannot be resolved, so callers get null rather than an
     * exception for broken links.
     */
    public VarDef getProducerVarDef()
    {
        final EibVirtualProducer p = getProducer();
        if (p != null) return p.getOutDef();
        return null;
    }

    /**
     * Mirrors getProducer for the destination: with an empty name it uses the consumer itself or
     * the device's "" consumer, and with a named node only a device resolves it.
     */
    public EibVirtualConsumer getConsumer()
    {
        EibObj dst = getDst();
        if (dst == null) return null;

        if (consumerIONode == null || consumerIONode.length() == 0)
        {
            if (dst instanceof EibVirtualConsumer)
            {
                return (EibVirtualConsumer)dst;
            }

            if (dst instanceof EibVirtualDevice)
            {
                return ((EibVirtualDevice)dst).getConsumer("");
            }

            log.error("The Dst EibObj is nor VirtualProducer nor VirtualDevice!");
            return null;
        }

        // As on the producer side, a named node on a non-device destination gives null without
        // logging.
        if (dst instanceof EibVirtualDevice)
        {
            return ((EibVirtualDevice)dst).getConsumer(consumerIONode);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the destination only when it is a device.
     */
    public EibVirtualDevice getConsumerVDevice()
    {
        EibObj dst = getDst();
        if (dst == null) return null;

        if (dst instanceof EibVirtualDevice)
        {
            return (EibVirtualDevice)dst;
        }

        return null;
    }

    /**
     * A null consumer node is looked up as "".
     */
    public EibVirtualDevice.IODef getConsumerIODef()
    {
        final EibVirtualDevice vdev = getConsumerVDevice();
        if (vdev == null) return null;

        String nodeName = "";
        if (consumerIONode != null) nodeName = consumerIONode;

        return vdev.getIODef(nodeName);
    }

    /**
     * Gives the resolved consumer's input VarDef, or null when the consumer cannot be resolved.
     */
    public VarDef getConsumerVarDef()
    {
        final EibVirtualConsumer c = getConsumer();
        if (c != null) return c.getInDef();
        return null;
    }

    public EibVirtualConverter getConverter()
    {
        return converter;
    }

    /**
     * The converter is compared by reference, so setting the same instance again does nothing. It
     * is stored even when an end cannot be resolved, and createLink passes it on when the link is
     * later attached.
     */
    public void setConverter(EibVirtualConverter converter)
    {
        if (this.converter != converter)
        {
            this.converter = converter;

            final EibVirtualProducer producer = getProducer();
            if (producer == null) return;

            final EibVirtualConsumer consumer = getConsumer();
            if (consumer == null) return;

            // The consumer is updated only while the producer lists it, so an unattached link
            // changes only its own field.
            if (producer.isConsumer(consumer))
            {
                consumer.setConverter(producer, converter);
            }
        }
    }

    public boolean getPolling()
    {
        return enablePolling;
    }

    /**
     * The return value is not simply the new state. It is the unchanged flag when nothing changes,
     * false when either end cannot be resolved, and otherwise the opposite of the new flag. For
     * example, turning polling on for a resolved link returns false, and turning it off returns
     * true.
     */
    public boolean setPolling(boolean _enablePolling)
    {
        if (enablePolling == _enablePolling)
        {
            return enablePolling;
        }

        // The flag is stored before the ends are resolved, so an unresolved link still remembers
        // it for createLink.
        enablePolling = _enablePolling;

        final EibVirtualProducer producer = getProducer();
        if (producer == null) return false;

        final EibVirtualConsumer consumer = getConsumer();
        if (consumer == null) return false;

        // Enabling polling here takes it from every other producer attached to the same consumer,
        // so at most one of them polls that consumer.
        if (enablePolling)
        {
            Iterator iter = consumer.getAttachedProducersIterator();

            while(iter.hasNext())
            {
                final EibVirtualProducer cur = (EibVirtualProducer)(iter.next());
                if (cur == producer) continue;

                if (consumer.getPolling(cur))
                {
                    consumer.setPolling(cur, false);

                    // Without a project, only the consumer's own state is cleared and the other
                    // links keep their stale flags.
                    Project prj = getProject();
                    if (prj == null) continue;

                    if (cur.getVirtualDevice() != null && consumer.getVirtualDevice() != null)
                    {
                        // Several links can join the same two devices, so each one is matched by
                        // its resolved producer and consumer identity before its flag is cleared.
                        Iterator iter2 = prj.getVLinks(cur.getVirtualDevice().getId(), consumer.getVirtualDevice().getId());
                        while (iter2 != null && iter2.hasNext())
                        {
                            final VLink vl = (VLink)iter2.next();
                            if (vl.getProducer() == cur && vl.getConsumer() == consumer)
                            {
                                // The field is written directly, so the other link's flag follows
                                // the consumer state already cleared above without running its
                                // setter again.
                                vl.enablePolling = false;
                            }
                        }
                    }
                }
            }
        }

        // The consumer's polling state is changed only while this producer lists it.
        if (producer.isConsumer(consumer))
        {
            consumer.setPolling(producer, enablePolling);
        }

        return !enablePolling;
    }

    /**
     * connect VLink to corresponding ids.
     */
    protected boolean createLink()
    {
        // If either end fails to resolve, the error is logged and false is returned before
        // anything on the producer or consumer changes.
        final EibVirtualProducer producer = getProducer();
        if (producer == null)
        {
            log.error("Unable to get PRODUCER for link" + toString());
            return false;
        }

        final EibVirtualConsumer consumer = getConsumer();
        if (consumer == null)
        {
            log.error("Unable to get CONSUMER for link" + toString());
            return false;
        }

        // The consumer is attached with the link's current converter, which may be null.
        producer.addConsumer(consumer, converter);

        // Here the earlier poller wins: if another producer already polls this consumer, this
        // link's own flag is turned off. This is the reverse of setPolling, where the new poller
        // wins.
        if (enablePolling)
        {
            Iterator iter = consumer.getAttachedProducersIterator();

            while(iter.hasNext())
            {
                final EibVirtualProducer cur = (EibVirtualProducer)(iter.next());
                if (cur != producer && consumer.getPolling(cur))
                {
                    enablePolling = false;
                    break;
                }
            }
        }
        // Runs for every successful attach, so the consumer's polling entry for this producer
        // always matches the possibly lowered flag.
        consumer.setPolling(producer, enablePolling);

        return true;
    }

    /**
     * disconnect VLink from corresponding ids.
     */
    protected boolean removeLink()
    {
        // Gives false without logging when an end cannot be resolved, and leaves the producer
        // untouched.
        final EibVirtualProducer producer = getProducer();
        if (producer == null) return false;

        final EibVirtualConsumer consumer = getConsumer();
        if (consumer == null) return false;

        producer.removeConsumer(consumer);
        return true;
    }

    /**
     * Test if link is activated - connected
     */
    public boolean isLinked()
    {
        // True only when both ends resolve and the producer currently lists the consumer.
        final EibVirtualProducer producer = getProducer();
        if (producer == null) return false;

        final EibVirtualConsumer consumer = getConsumer();
        if (consumer == null) return false;

        return producer.isConsumer(consumer);
    }

    /**
     * Checks only that both ends resolve, not whether they are attached; isLinked covers that.
     */
    public boolean isValidLink()
    {
        EibVirtualProducer producer = getProducer();
        if (producer == null)
            return false;

        EibVirtualConsumer consumer = getConsumer();
        if (consumer == null)
            return false;

        return true;
    }

    @Override
    protected void register(EibObj obj)
    {
        // The link is attached only after the base registration has run.
        super.register(obj);
        createLink();
    }

    @Override
    protected void unregister(EibObj obj)
    {
        // The producer and consumer are detached before the base unregistration runs, which is the
        // reverse of the order in register.
        removeLink();
        super.unregister(obj);
    }

    public Serializable getUserContext()
    {
        return userContext;
    }

    public void setUserContext(Serializable newUserContext)
    {
        userContext = newUserContext;
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.EibObjLink#toString(java.lang.String)
     */
    @Override
    public String toString(String prefix)
    {
        // Builds prefix + src[.node] + "->" + dst[.node], leaving out empty node parts. For
        // example, prefix "", source A with node out and destination B with no node gives
        // "A.out->B".
        final StringBuilder sb = new StringBuilder(prefix);
        sb.append(srcId);
        if (producerIONode != null && producerIONode.length() > 0)
        {
            sb.append('.');
            sb.append(producerIONode);
        }
        sb.append("->");
        sb.append(dstId);
        if (consumerIONode != null && consumerIONode.length() > 0)
        {
            sb.append('.');
            sb.append(consumerIONode);
        }

        return sb.toString();
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o)
    {
        // A VLink sorts before null. Two links are ordered by source id, then destination id, then
        // producer node and consumer node, with null nodes compared as "". Other EibObj values are
        // compared by id, and any other object sorts after this link.
        if (o == null)
        {
            return -1;
        }

        if (o instanceof VLink)
        {
            int res = srcId.compareTo(((VLink)o).srcId);
            if (res == 0)
            {
                res = dstId.compareTo(((VLink)o).dstId);

                if (res == 0)
                {
                    res = (producerIONode != null ? producerIONode : "").compareTo(((VLink)o).producerIONode != null ? ((VLink)o).producerIONode : "");
                }

                if (res == 0)
                {
                    res = (consumerIONode != null ? consumerIONode : "").compareTo(((VLink)o).consumerIONode != null ? ((VLink)o).consumerIONode : "");
                }
            }
            return res;
        }
        else
        if (o instanceof EibObj)
        {
            return getId().compareTo(((EibObj)o).getId());
        }
        else
        {
            return 1;
        }
    }

    /**
     * SubGroup and Variable sources show only their own name, ignoring the node. Other sources
     * append the IODef short name, or the raw node name when there is no IODef.
     */
    public String getProducerDisplayName()
    {
        final EibObj obj = getSrc();
        if (obj == null)
        {
            return "<null>";
        }
        else
        if (obj instanceof SubGroup)
        {
            return obj.getDisplayName();
        }
        else
        if (obj instanceof Variable)
        {
            return obj.getDisplayName();
        }
        else
        {
            if (producerIONode != null && producerIONode.length() > 0)
            {
                final EibVirtualDevice.IODef iodef = getProducerIODef();
                if (iodef != null)
                {
                    return obj.getDisplayName() + "." + iodef.getShortName();
                }
                else
                {
                    return obj.getDisplayName() + "." + producerIONode;
                }
            }

            return obj.getDisplayName();
        }
    }

    /**
     * Mirrors getProducerDisplayName for the destination: the same SubGroup and Variable cases and
     * the same node suffix rules.
     */
    public String getConsumerDisplayName()
    {
        final EibObj obj = getDst();
        if (obj == null)
        {
            return "<null>";
        }
        else
        if (obj instanceof SubGroup)
        {
            return obj.getDisplayName();
        }
        else
        if (obj instanceof Variable)
        {
            return obj.getDisplayName();
        }
        else
        {
            if (consumerIONode != null && consumerIONode.length() > 0)
            {
                final EibVirtualDevice.IODef iodef = getConsumerIODef();
                if (iodef != null)
                {
                    return obj.getDisplayName() + "." + iodef.getShortName();
                }
                else
                {
                    return obj.getDisplayName() + "." + consumerIONode;
                }
            }

            return obj.getDisplayName();
        }
    }

    @Override
    public String getDisplayName()
    {
        // Gives "producer==>consumer" using the two display-name methods above, so "<null>"
        // appears for any missing end.
        final StringBuilder sb = new StringBuilder();
        sb.append(getProducerDisplayName());
        sb.append("==>");
        sb.append(getConsumerDisplayName());
        return sb.toString();
    }
}
