/*
 * Holds the persisted list of filter toggles and turns it into a FilterCondition, which decides
 * whether a device record passes based on its odm source, status and adf value. The default
 * constructor seeds six entries. Index 0 is disabled and never read by FilterCondition. SPMaker
 * replaces any stored list of five or fewer entries, because index 5 is required.
 */
package com.garmetra.airbox.main.preference

import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.tools.ObjectHelper
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The filter toggles are persisted by Gson under "filter.list". Their order matters:
 * FilterCondition reads indexes 1 to 5 as garmetra, lass, epa, adf and offline.
 */
class FilterData(filterList: MutableList<FilterDataSet>) {

    @Expose
    @SerializedName(value = "filter.list")
    private var filterList:MutableList<FilterDataSet>? = null

    /**
     * The primary constructor's init runs first and stores the new empty ArrayList, and only then
     * are the six defaults appended to it.
     */
    constructor():this(ArrayList(6)){
        filterList?.apply {
            add(FilterDataSet(null,null,null,null,false))
            add(FilterDataSet(null,null,"garmetra",null,true))
            add(FilterDataSet(null,null,"lass",null,true))
            add(FilterDataSet(null,null,"taiwan.epa",null,true))
            add(FilterDataSet(null,null,null,"adf",false))
            add(FilterDataSet(null,null,null,"offline",false))
        }
    }

    init{
        // The property initializer has already set the field to null, so the clear does nothing.
        // The caller's list itself is stored, not a copy.
        this.filterList?.clear()
        this.filterList = filterList
    }

    fun getList():MutableList<FilterDataSet>?{
        return this.filterList
    }

    /**
     * Returns a new list holding only the enabled entries. The stored list must be non-null here.
     */
    fun getFilter():MutableList<FilterDataSet>{
        val filterList = ArrayList<FilterDataSet>()
        for(filter in this.filterList!!){
            if(filter.isFilterEnable){
                filterList.add(filter)
            }
        }
        return filterList
    }

    class FilterCondition {

        val isIncludeGarmetra:Boolean
        val isIncludeLass: Boolean
        val isIncludeEpa: Boolean
        private val isIncludeAdf: Boolean
        val isIncludeOffline:Boolean

        /**
         * The list must hold at least six entries, or indexing throws.
         */
        constructor(filters:MutableList<FilterDataSet>){
            isIncludeGarmetra = filters[1].isFilterEnable
            isIncludeLass = filters[2].isFilterEnable
            isIncludeEpa = filters[3].isFilterEnable
            isIncludeAdf = filters[4].isFilterEnable
            isIncludeOffline = filters[5].isFilterEnable
        }

        override fun toString(): String {
            val helper = ObjectHelper.toStringHelper("Filters")
            helper.add("garmetra",isIncludeGarmetra)
            helper.add("lass",isIncludeLass)
            helper.add("epa",isIncludeEpa)
            helper.add("offline", isIncludeOffline)
            helper.add("adf",isIncludeAdf)
            return helper.toString()
        }

        /**
         * If all five toggles are on, every record passes. If no type is on, only status and adf
         * decide: with only adf and offline on, an "offline" record passes while an "online" one
         * fails. If a type is on, the odm must match an enabled type and then checkStatus decides;
         * with only garmetra on, odm "lass" fails.
         */
        fun isMacthCondition(adf:Int,status:String,odm:String):Boolean{
            var isOK=false
            if(isAcceptAll()){
                isOK=true
            }else{
                if(isNoType()){
                    isOK = checkStatus(status)
                    if(isIncludeAdf)
                        isOK = (isOK and checkAdf(adf)) or (isIncludeOffline && status.equals("offline",true))
                }else if(isGarmetraType(odm)||isLassType(odm)||isEpaType(odm)){
                    isOK = checkStatus(status)
                }
            }

            return isOK
        }

        fun isAcceptAll():Boolean{
            return isIncludeGarmetra && isIncludeLass && isIncludeEpa && isIncludeAdf && isIncludeOffline
        }

        fun isNoType():Boolean{
            return !(isIncludeGarmetra || isIncludeLass || isIncludeEpa)
        }

        /**
         * Any odm that is neither lass-type nor "taiwan.epa" counts as Garmetra, including unknown
         * sources.
         */
        fun isGarmetraType(odm:String):Boolean{
            return if(isIncludeGarmetra)
                !ODMisLassType(odm)&&(odm!="taiwan.epa")
            else
                false
        }

        fun isLassType(odm:String):Boolean{
            return if(isIncludeLass)
                ODMisLassType(odm)
            else
                false
        }

        fun isEpaType(odm:String):Boolean{
            return if(isIncludeEpa)
                (odm=="taiwan.epa")
            else
                false
        }

        private fun checkStatus(status:String):Boolean{
            // Any status other than "online" or "offline" fails every branch. With no type
            // selected and offline on, online records are rejected.
            return when{
                status == "offline" -> isIncludeOffline
                (isNoType() && isIncludeOffline) -> false //filter has select status , so track devices only
                (isNoType() && !isIncludeAdf) -> false
                (isNoType() && isIncludeAdf) -> status == "online"  //filter has no select but adf , so accept adf too
                else -> status == "online"
            }
        }

        private fun checkAdf(adf:Int):Boolean{
            // Only adf values 1, 2 and 4 pass; 0, 3 and anything else fail.
            return when(adf){
                1 -> true
                2 -> true
                4 -> true
                else -> false
            }
        }

        companion object {
            @JvmStatic
            fun ODMisLassType(odm:String):Boolean{
                // These are exact, case-sensitive matches against five fixed odm strings.
                return  odm=="lass" ||
                        odm=="taiwan.tciot.sinica" ||
                        odm=="taiwan.tciot.chinan" ||
                        odm=="taiwan.tciot.most" ||
                        odm=="taiwan.tciot.epa"
            }
        }
    }
}
