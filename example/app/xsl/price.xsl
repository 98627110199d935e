<?xml version="1.0"?>
<!-- The price of a symbol in a price list (output parameter "price"); an unknown symbol fails. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:out="urn:rtx:transformer-output">
  <xsl:param name="symbol"/>
  <xsl:template match="/">
    <xsl:variable name="price" select="/prices/price[@symbol = $symbol]"/>
    <xsl:if test="not($price)">
      <xsl:message terminate="yes">Unknown symbol <xsl:value-of select="$symbol"/></xsl:message>
    </xsl:if>
    <quote symbol="{$symbol}"><out:param name="price"><xsl:value-of select="$price"/></out:param></quote>
  </xsl:template>
</xsl:stylesheet>
