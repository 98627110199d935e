<?xml version="1.0"?>
<!-- The price of a symbol (from data/prices.xml) and the total for a quantity (default 1):
     output parameters "price" and "total"; an unknown symbol fails. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:out="urn:rtx:transformer-output">
  <xsl:param name="symbol"/>
  <xsl:param name="quantity" select="1"/>
  <xsl:template match="/">
    <xsl:variable name="price" select="document('../data/prices.xml')/prices/price[@symbol = $symbol]"/>
    <xsl:if test="not($price)">
      <xsl:message terminate="yes">Unknown symbol <xsl:value-of select="$symbol"/></xsl:message>
    </xsl:if>
    <order>
      <out:param name="price"><xsl:value-of select="$price"/></out:param>
      <out:param name="total"><xsl:value-of select="format-number($price * $quantity, '0.00')"/></out:param>
    </order>
  </xsl:template>
</xsl:stylesheet>
