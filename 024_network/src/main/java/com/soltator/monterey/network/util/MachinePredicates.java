/*
 * Holds small Predicate<NodeRecord> implementations that test a node record by one property each:
 * spare status, a glob match on its location id or its name, membership of its address in a given
 * collection, or equality of its node type with a given value.
 */
package com.soltator.monterey.network.util;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.predicate.Predicate;
import com.soltator.util.text.WildcardGlobHelper;

import java.util.Collection;
import java.util.HashSet;

public class MachinePredicates {

    /**
     * Delegates wholly to Dmn1NodeTypes.isSpare and holds no state.
     */
    public static class IsSpare implements Predicate<NodeRecord> {

        @Override
        public boolean test(NodeRecord subject) {
            return Dmn1NodeTypes.isSpare(subject);
        }
    }

    public static class LocationMatches implements Predicate<NodeRecord> {

        private final String pattern;

        public LocationMatches(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean test(NodeRecord subject) {
            try {
                // The pattern is not checked when the object is built, so an invalid pattern fails
                // on the first record tested and is rethrown as an unchecked exception.
                return WildcardGlobHelper.isGlobMatched(pattern, subject.getMontereyLocation().getId());
            } catch (WildcardGlobHelper.InvalidPatternException ipe) {
                throw ExceptionUtils.throwRuntime(ipe);
            }
        }
    }

    public static class NameMatches implements Predicate<NodeRecord> {

        private final String pattern;

        public NameMatches(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean test(NodeRecord subject) {
            try {
                // Matches on the record name, with the same late, unchecked failure for a bad
                // pattern.
                return WildcardGlobHelper.isGlobMatched(pattern, subject.getName());
            } catch (WildcardGlobHelper.InvalidPatternException ipe) {
                throw ExceptionUtils.throwRuntime(ipe);
            }
        }
    }

    public static class AddressIn implements Predicate<NodeRecord> {
        private final Collection<NodeId> addresses;

        /**
         * Gathers each record's address into a HashSet, so duplicate addresses collapse to one
         * entry. An empty input gives a predicate that matches no record.
         */
        public static AddressIn fromRecords(Collection<NodeRecord> records) {
            Collection<NodeId> addresses = new HashSet<NodeId>();
            for (NodeRecord record : records) {
                addresses.add(record.getAddress());
            }
            return new AddressIn(addresses);
        }

        public AddressIn(Collection<NodeId> addresses) {
            // The collection is kept by reference, so later changes to it change what this
            // predicate matches.
            this.addresses = addresses;
        }

        @Override
        public boolean test(NodeRecord subject) {
            return addresses.contains(subject.getAddress());
        }
    }

    public static class StatusIs implements Predicate<NodeRecord> {
        private final Object status;

        public StatusIs(Object status) {
            this.status = status;
        }

        @Override
        public boolean test(NodeRecord subject) {
            // The status must be non-null because equals is called on it. A record whose node type
            // is null simply fails to match.
            return status.equals(subject.getNodeType());
        }
    }

    private MachinePredicates() {}
}
