/*
 * Arranges active locations into a display tree whose top node is TREE_ROOT, placing each location
 * under the nearest location that contains it. The constructor does all the work: it sorts a copy
 * of the input so containers come first, then, provider by provider, walks the sorted list with a
 * pointer to the last placed node, climbing parents until it reaches a container. Queries find
 * nodes by a depth-first equals search from the root, and a lookup of an object not in the tree
 * logs the tree and throws.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.util.Loggers;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapts a MontereyActiveLocation list to something resembling a tree, where
 * the tree is built from nodes that are MontereyActiveLocation objects. This
 * adapter is intended to build a tree structure suitable for display in a UI.
 * The root is always MontereyActiveLocationTreeAdapter.TREE_ROOT.
 */
public class MontereyActiveLocationTreeAdapter {
    private static final Logger LOG = Loggers.getLogger(MontereyActiveLocationTreeAdapter.class);
    
    /**
     * Creating a node with a non-null parent adds it to that parent's children, so construction
     * alone builds the tree.
     */
    private static class TreeNode<T> {

        private T data;
        private TreeNode<T> parent;
        private Collection<TreeNode<T>> children;

        TreeNode(T data, TreeNode<T> parent) {
            this.data = data;
            this.parent = parent;
            this.children = new ArrayList<TreeNode<T>>();
            if (parent != null) parent.children.add(this);
        }

        T getData() {
            return data;
        }

        TreeNode<T> getParent() {
            return parent;
        }

        Collection<T> getChildNodes() {
            Collection<T> output = new ArrayList<T>();
            for (TreeNode<T> node : children) {
                output.add(node.getData());
            }
            return output;
        }

        /**
         * Depth-first, pre-order search by equals; returns the first match, or null when nothing
         * in this subtree matches.
         */
        TreeNode<T> findNode(T location) {
            if (data.equals(location)) return this;
            for (TreeNode<T> node : children) {
                TreeNode<T> result = node.findNode(location);
                if (result != null) return result;
            }

            return null;
        }

        void dump() {
            dump(0);
        }

        /**
         * Logs one line per node at SEVERE, indented by one "> " per depth level; a node without a
         * parent prints as [ROOT].
         */
        private void dump(int i) {
            StringBuilder sb = new StringBuilder();
            for (int j=0; j<i; j++) sb.append("> ");
            if (parent == null) {
                sb.append("[ROOT]");
            } else {
                sb.append(data);
            }
            LOG.log(Level.SEVERE, sb.toString());
            for (TreeNode<T> child : children) {
                child.dump(i+1);
            }
        }
    }

    public static Object TREE_ROOT = new Object();

    private List<MontereyActiveLocation> activeLocations;
    private List<MontereyActiveLocation> activeLocationsReadOnly;
    private List<Object> allNodesReadOnly;

    private TreeNode<Object> tree;

    public MontereyActiveLocationTreeAdapter(Collection<MontereyActiveLocation> activeLocations) {
        this.activeLocations = new ArrayList<MontereyActiveLocation>(activeLocations);
        this.activeLocationsReadOnly = Collections.unmodifiableList(this.activeLocations);
        List<Object> allNodes = new ArrayList<>();
        // The read-only view wraps allNodes before it is filled, so the locations added in the
        // loop below show through it.
        this.allNodesReadOnly = Collections.unmodifiableList(allNodes);

        // Sort so that containing locations come before the locations they contain, otherwise by id
        Collections.sort(this.activeLocations, new Comparator<MontereyActiveLocation>() {
            @Override
            public int compare(MontereyActiveLocation left, MontereyActiveLocation right) {
                if (left.equals(right)) return 0;
                if (LocationUtils.containsLocation(left, right)) return -1;
                if (LocationUtils.containsLocation(right, left)) return 1;
                return left.getLocation().getId().compareTo(right.getLocation().getId());
            }
        });

        tree = new TreeNode<Object>(TREE_ROOT, null);

        Map<String, TreeNode<Object>> providerNodes = new HashMap<String, TreeNode<Object>>();

        for (MontereyActiveLocation locOuter : this.activeLocations) {
            String provider = locOuter.getLocation().getProvider();
            if (!providerNodes.containsKey(provider)) {
                // Provider nodes get no parent and never appear in the tree; each serves only as
                // the starting pointer for its provider's pass, and the map records which
                // providers were handled.
                TreeNode<Object> providerNode = new TreeNode<Object>(provider, null);
                providerNodes.put(provider, providerNode);
                TreeNode<Object> ptr = providerNode;
                for (MontereyActiveLocation loc : this.activeLocations) {
                    String locProvider = loc.getLocation().getProvider();
                    // Null-safe provider comparison: a location is placed only in the pass for its
                    // own provider, so each location is added once.
                    if (locProvider != null ? !locProvider.equals(provider) : provider != null) continue;
                    // Example with A containing B and C unrelated, sorted A, B, C: A goes under
                    // the root, B stays under A, then for C the pointer climbs from B to A to the
                    // root node, whose data is not a location, so C goes under the root.
                    while (ptr.getData() instanceof MontereyActiveLocation
                            && !LocationUtils.containsLocation((MontereyActiveLocation) ptr.getData(), loc)) {
                        ptr = ptr.getParent();
                    }
                    // Each location is attached under its nearest containing location, or directly
                    // under the root when no location contains it.
                    ptr = new TreeNode<Object>(loc, ptr.getData() instanceof MontereyActiveLocation ? ptr : tree);
                    allNodes.add(loc);
                }
            }
        }
    }

    public Object getRoot() {
        return tree.getData();
    }

    public Collection<MontereyActiveLocation> getChildrenOf(MontereyActiveLocation subtree) {
        // The raw Collection lets the Object-typed result pass as locations without a copy; below
        // the root only locations are ever attached.
        Collection erased = getChildrenOf( (Object) subtree);
        return erased;
    }
    
    /**
     * Returns a new list of the node's child data; the string "(no resources yet)" yields null
     * instead of an exception when it is not in the tree.
     */
    public Collection<Object> getChildrenOf(Object subtree) {
        TreeNode<Object> node = tree.findNode(subtree);
        if (node != null) {
            return node.getChildNodes();
        } else if ("(no resources yet)".equals(subtree)){
            return null; 
        } else {
            tree.dump();
            throw new InvalidParameterException("Object is not in tree: "+subtree);
        }
    }

    public Object getParentOf(Object treeNode) {
        TreeNode<Object> node = tree.findNode(treeNode);
        if (node == null) {
            tree.dump();
            throw new InvalidParameterException("Object is not in tree: "+treeNode);
        } else {
            // Only the root has no parent, so null comes back only for TREE_ROOT, and top-level
            // locations return TREE_ROOT.
            TreeNode<Object> parent = node.getParent();
            if (parent != null) {
                return parent.getData();
            } else {
                return null;
            }
        }
    }

    public Collection<MontereyActiveLocation> getAllLocations() {
        return activeLocationsReadOnly;
    }
    
    public Collection<Object> getAllNodes() {
        return allNodesReadOnly;
    }

    /**
     * Matches by reference identity, not equals, so an equal but distinct location object gives
     * null.
     */
    public MontereyActiveLocation findByLocation(MontereyLocation location) {
        for (MontereyActiveLocation activeLocation : activeLocations) {
            if (activeLocation.getLocation() == location) return activeLocation;
        }
        return null;
    }

    void dump() {
        tree.dump();
    }

}
