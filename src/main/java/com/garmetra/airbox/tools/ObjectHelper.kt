package com.garmetra.airbox.tools

import java.util.Arrays

class ObjectHelper {
    /**
     * Entries sit in a singly linked list behind an empty head node. holderTail always points at
     * the last node, so appending keeps insertion order.
     */
    class ToStringHelper internal constructor(className: String) {
        private val holderHead: ValueHolder = ValueHolder()
        private var holderTail: ValueHolder? = holderHead
        private val className: String = checkNotNull(className)
        private var omitNullValues = false

        /**
         * 使用 key-value 的形式添加到字符串中去
         *
         * @param name  key
         * @param value 值
         * @return 返回 ToStringHelper 以支持链式调用
         */
        fun add(name: String, value: Any?): ToStringHelper {
            return addHolder(name, value)
        }

        /**
         * 使用 key-value 的形式添加到字符串中去
         *
         * @param name  key
         * @param value 值
         * @return 返回 ToStringHelper 以支持链式调用
         */
        fun add(name: String, value: Boolean): ToStringHelper {
            return addHolder(name, value.toString())
        }

        /**
         * 使用 key-value 的形式添加到字符串中去
         *
         * @param name  key
         * @param value 值
         * @return 返回 ToStringHelper 以支持链式调用
         */
        fun add(name: String, value: Double): ToStringHelper {
            return addHolder(name, value.toString())
        }

        /**
         * 使用 key-value 的形式添加到字符串中去
         *
         * @param name  key
         * @param value 值
         * @return 返回 ToStringHelper 以支持链式调用
         */
        fun add(name: String, value: Int): ToStringHelper {
            return addHolder(name, value.toString())
        }

        override fun toString(): String {
            val omitNullValues = omitNullValues
            val builder = StringBuilder()
            // Output looks like {"Name":{"a":1, "b":[1, 2]}}. Values are not quoted, so a string x
            // prints as "a":x.
            builder.append('{')
                .append("\"").append(className).append("\"")
                .append(':')
                .append('{')
            var separator = ""

            var valueHolder = holderHead.next
            while (valueHolder != null) {
                val value = valueHolder.value
                // While omitNullValues is false, null values print as null.
                if (!omitNullValues || value != null) {
                    builder.append(separator)
                    if (valueHolder.name != null) {
                        builder.append("\"").append(valueHolder.name).append("\"").append(':')
                    }
                    if (null != value && value.javaClass.isArray) {
                        val deepToString =
                                (arrayOf(value) as Array<Any>).contentDeepToString()
                        builder.append(deepToString, 1, deepToString.length - 1)
                    } else {
                        builder.append(value)
                    }
                    separator = ", "
                }
                valueHolder = valueHolder.next
            }
            builder.append('}').append('}')
            return builder.toString()
        }

        private fun addHolder(): ValueHolder {
            val valueHolder = ValueHolder()
            // Links the new node after the current tail and makes it the new tail.
            holderTail!!.next = valueHolder
            holderTail = holderTail!!.next
            return valueHolder
        }

        private fun addHolder(name: String, value: Any?): ToStringHelper {
            val valueHolder = addHolder()
            valueHolder.value = value
            valueHolder.name = checkNotNull(name)
            return this
        }

        private class ValueHolder {
            var name: String? = null
            //实际保存的值
            var value: Any? = null
            //指向下一个元素
            var next: ValueHolder? = null
        }

    }

    companion object {
        /**
         * Compares two objects for equality, returns true if they are equal.
         *
         * @param o1 first object, can be null.
         * @param o2 second object.
         * @return true if they are equal.
         */
        fun equals(o1: Any?, o2: Any): Boolean {
            // True for the same reference, or when o1 is non-null and equals o2.
            return o1 === o2 || o1 != null && o1 == o2
        }

        fun <T> checkNotNull(`object`: T?): T {
            if (`object` == null) {
                // Thrown without a message.
                throw NullPointerException()
            }
            return `object`
        }

        /**
         * Generate a hash code for multiple values.
         *
         * @param objects objects to generate hash code.
         * @return hashcode.
         */
        @JvmStatic
        fun hashCode(vararg objects: Any): Int {
            // Element order matters: (a, b) and (b, a) usually hash differently.
            return Arrays.hashCode(objects)
        }

        fun toStringHelper(self: Any): ToStringHelper {
            return ToStringHelper(self.javaClass.simpleName)
        }

        /**
         * 获得一个 ToStringHelper 对象，可用链式调用的方式来构建类及属性值信息
         *
         * @param className 类名
         * @return ToStringHelper
         */
        fun toStringHelper(className: String): ToStringHelper {
            return ToStringHelper(className)
        }
    }
}
