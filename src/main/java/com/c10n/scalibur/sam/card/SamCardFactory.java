package com.c10n.scalibur.sam.card;

import com.c10n.scalibur.ChannelException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.CardTerminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * in order to make working with SAMs more developer friendly, this factory creates SAM objects based on the actual
 * SAM contained in the reader.
 */
public class SamCardFactory {
    static final Logger logger = LoggerFactory.getLogger(SamCardFactory.class);
    /**
     * Every registered node, used to find a parent by class.
     */
    static List<Node> samCards = new ArrayList<>();
    /**
     * Nodes whose parent is not registered, plus those registered without a parent;
     * getSam(CardTerminal) starts from these.
     */
    static List<Node> rootSamCards = new ArrayList<>();

    static {
        // GleuluidCard is registered as a root as soon as the class is loaded.
        addSamCardImplementation(GleuluidCard.class);
    }


    /**
     * if you have to extend a SamCard class, you have to add it manually to this factory.
     * in this case, you have to know the SamCard class that your SamCard will extend,
     * otherwise, the SamCardFactory cannot put it correctly into the hierarchy.
     *
     * if you don't extend a certain SamCard, but directly AbstractCard or
     * {@link SamCard}, use {@link #addSamCardImplementation(Class)} instead.
     *
     * @param samClass your SamCard class.
     * @param parentSam the parent SamCard class you extend.
     */
    protected static void addSamCardImplementation(Class<? extends SamCard> samClass, Class<? extends SamCard> parentSam) {
        Node newNode = new Node(samClass, parentSam);
        samCards.add(newNode);
        // Roots registered earlier that name this class as their parent are moved under it, so
        // child and parent may be registered in any order.
        for (Iterator<Node> it = rootSamCards.iterator(); it.hasNext();) {
            Node rootSam = it.next();
            if (rootSam.getParentSamClass() == samClass) {
                newNode.addChild(rootSam);
                it.remove();
            }
        }
        for (Node sam : samCards) {
            if (sam.getSamClass() == parentSam) {
                sam.addChild(newNode);
                // Attached under the first node of the parent class only.
                return;
            }
        }

        // With the parent not yet registered, the node stays a root until the parent is added.
        rootSamCards.add(newNode);
    }

    /**
     * the simple way to add a new card implementation to this factory. the only drawback is that you must create a hierarchy of your samCards manually
     * (in contrary to {@link #addSamCardImplementation(Class, Class)}).
     *
     * @param samClass your SamCard class.
     */
    protected static void addSamCardImplementation(Class<? extends SamCard> samClass) {
        // A null parent never equals a class, so this node is never moved under a later
        // registration.
        Node root = new Node(samClass, null);
        samCards.add(root);
        rootSamCards.add(root);
        logger.debug(samClass.getName() + " added to SamCardFactory.");
    }

    private SamCardFactory() {
        // forbid instantiating.
    }

    public static SamCard getSam(CardTerminal terminal) throws ChannelException {
        return getSam(terminal, rootSamCards);
    }

    protected static SamCard getSam(CardTerminal terminal, List<Node> nodes) throws ChannelException {
        Class<?>[] parameterClasses = {CardTerminal.class};
        SamCard card = null;
        for (Node node : nodes) {
            boolean isThisSam = false;
            try {
                // getDeclaredMethod ignores inherited methods, so each registered class must
                // declare its own static probe.
                Method m = node.getSamClass().getDeclaredMethod("isCompatibleCardContainedInReader", parameterClasses);
                isThisSam = ((boolean) m.invoke(null, terminal));

                if (isThisSam) {
                    logger.debug("found a " + node.getSamClass().getName() + " in terminal " + terminal.getName());

                    // try children first.
                    if (null != node.getChildren() && 0 != node.getChildren().size()) {
                        // Children are tried before their parent so the most specific compatible
                        // class is chosen.
                        card = getSam(terminal, node.getChildren());
                    }
                }
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                logger.warn(node.getSamClass() + " is listed as sam but does not behave that way!", e);
            }
            // Only a compatible node is created, and only when none of its children was; once a
            // card has been created, later nodes in the list do not replace it.
            if (isThisSam && null == card) {
                logger.debug("creating instance of " + node.getSamClass().getName());
                try {
                    // getConstructor finds only public constructors, so each class needs a public
                    // one taking a CardTerminal.
                    Constructor<? extends SamCard> ctor = node.getSamClass().getConstructor(CardTerminal.class);
                    card = ctor.newInstance(terminal);
                    card.setReader(terminal);
                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                        | IllegalArgumentException | InvocationTargetException | ChannelException e) {
                    logger.error("uh oh:", e);
                    // Any failure to instantiate aborts the whole lookup.
                    throw new ChannelException("Unable to instantiate SAM instance.", e);
                }
            }
        }
        return card;
    }

    public static boolean containsSamCard(CardTerminal terminal) throws ChannelException {
        Class<?>[] parameterClasses = {CardTerminal.class};
        // Only root nodes are probed; the first compatible root returns true.
        for (Node node : rootSamCards) {
            try {
                Method m = node.getSamClass().getDeclaredMethod("isCompatibleCardContainedInReader", parameterClasses);
                boolean isThisSam = ((boolean) m.invoke(null, terminal));
                if (isThisSam) {
                    logger.debug("found a " + node.getSamClass().getName() + " in terminal " + terminal.getName());
                    return true;
                }
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // A reflection failure is logged and the next root is tried.
                logger.warn("exception cought", e);
            }
        }
        return false;
    }

    private static class Node {
        private List<Node> children = new ArrayList<>();
        private Class<? extends SamCard> sam;
        private Class<? extends SamCard> parent;

        public Node(Class<? extends SamCard> sam, Class<? extends SamCard> parent) {
            this.sam = sam;
            this.parent = parent;
        }

        void addChild(Node child) {
            children.add(child);
        }

        List<Node> getChildren() {
            return children;
        }

        Class<? extends SamCard> getSamClass() {
            return sam;
        }

        Class<? extends SamCard> getParentSamClass() {
            return parent;
        }
    }
}
